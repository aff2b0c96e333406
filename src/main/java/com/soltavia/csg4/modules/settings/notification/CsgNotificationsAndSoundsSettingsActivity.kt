/*
 * Builds a switch for push notifications and two rows that open the system ringtone picker.
 * pickTone starts the picker with the tone type, the stored URI and a request code.
 * onActivityResult then uses that code to choose which stored URI the picked tone replaces. The
 * request codes are the only link between the two steps, so each row needs its own distinct code.
 */
package com.soltavia.csg4.modules.settings.notification

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.settings.CsgSettingsListActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.CsgUtils

/** Notifications on or off, and the tones for messages and calls, picked with the system picker. */
class CsgNotificationsAndSoundsSettingsActivity : CsgSettingsListActivity() {

    override val titleRes = R.string.notification_and_sounds

    override fun addRows() {
        addSwitch(R.string.push_notifications, PrivateKey.PUSH_NOTIFICATIONS_ENABLED)
        addButton(R.string.message_tone) {
            pickTone(RingtoneManager.TYPE_NOTIFICATION, CsgUtils.getMessageToneUri(), MESSAGE_TONE_REQUEST)
        }
        addButton(R.string.ringtone) {
            pickTone(RingtoneManager.TYPE_RINGTONE, CsgUtils.getRingtoneUri(), RINGTONE_REQUEST)
        }
    }

    /**
     * current is parsed as a URI so that the picker can mark the stored tone as already selected.
     */
    private fun pickTone(type: Int, current: String, requestCode: Int) {
        // The picker is another app: coming back from it does not ask for the PIN.
        CsgProvider.pinLockManager.suppressNextLock = true
        startActivityForResult(
            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current)),
            requestCode
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the intent or the picked URI is missing, as when the picker is cancelled or Silent is
        // chosen, the method returns here and the stored tone stays as it was.
        val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return
        when (requestCode) {
            MESSAGE_TONE_REQUEST -> CsgUtils.setMessageToneUri(uri.toString())
            RINGTONE_REQUEST -> CsgUtils.setRingtoneUri(uri.toString())
        }
    }

    companion object {
        private const val MESSAGE_TONE_REQUEST = 1
        private const val RINGTONE_REQUEST = 2
    }
}
