/*
 * Shows three switches bound to PrivateKey flags, then one choice row per attachment kind. Each
 * choice row reads and writes that kind's stored option name.
 */
package com.soltavia.csg4.modules.settings.preferences

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.settings.CsgSettingsListActivity
import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadOption
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

/** Messaging and call preferences, and when attachments download by themselves. */
class CsgPreferencesSettingsActivity : CsgSettingsListActivity() {

    override val titleRes = R.string.preferences

    override fun addRows() {
        addSwitch(R.string.message_resend, PrivateKey.MESSAGE_RESEND)
        addSwitch(R.string.call_rating, PrivateKey.CALL_RATING_ENABLED)
        addSwitch(R.string.call_stats, PrivateKey.CALL_STATS_ENABLED)
        val options = CsgAutoDownloadOption.values()
        // These labels must stay in the same order as CsgAutoDownloadOption's values, because the
        // picked index is used directly as an index into options.
        val optionNames = listOf(R.string.auto_download_always, R.string.auto_download_wifi, R.string.auto_download_never).map { getString(it) }
        listOf(
            PrivateKey.AUTO_DOWNLOAD_VN to R.string.auto_download_voice_notes,
            PrivateKey.AUTO_DOWNLOAD_IMAGE to R.string.auto_download_images,
            PrivateKey.AUTO_DOWNLOAD_VIDEO to R.string.auto_download_videos,
            PrivateKey.AUTO_DOWNLOAD_AUDIO to R.string.auto_download_audio,
            PrivateKey.AUTO_DOWNLOAD_FILE to R.string.auto_download_files,
        ).forEach { (key, titleRes) ->
            val selected = options.indexOfFirst { it.getOptionName() == PrivateStorage.getString(key) }.coerceAtLeast(0)
            // selected is the stored name's position in the enum. An unset or unknown value gives
            // -1, which coerceAtLeast turns into 0, so the row shows ALWAYS without storing it. A
            // stored WIFI gives 1.
            addChoice(titleRes, optionNames, selected) { PrivateStorage.putString(key, options[it].getOptionName()) }
        }
    }
}
