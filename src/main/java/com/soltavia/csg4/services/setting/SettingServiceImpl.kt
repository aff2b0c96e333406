/*
 * Builds the ordered list of settings entries from fixed Button and Separator items. The injected
 * Context is used only to read a boolean resource that decides whether a backup entry is inserted
 * into the list.
 */
package com.soltavia.csg4.services.setting

import android.content.Context

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.settings.about.CsgAboutSettingsActivity
import com.soltavia.csg4.modules.settings.backup.CsgBackupSettingsActivity
import com.soltavia.csg4.modules.settings.battery_management.CsgBatteryManagementActivity
import com.soltavia.csg4.modules.settings.call.CsgCallSettingsActivity
import com.soltavia.csg4.modules.settings.notification.CsgNotificationsAndSoundsSettingsActivity
import com.soltavia.csg4.modules.settings.pinlock.CsgPinLockSettingsActivity
import com.soltavia.csg4.modules.settings.preferences.CsgPreferencesSettingsActivity
import com.soltavia.csg4.modules.settings.troubleshooting.CsgTroubleshootingActivity

import org.koin.core.KoinComponent
import org.koin.core.inject

class SettingServiceImpl : CsgSettingService, KoinComponent {

    /**
     * Resolved lazily from Koin on the first call to buildSettingItems.
     */
    private val context by inject<Context>()

    /**
     * Returns a new mutable list on each call. Id 6 is skipped in the fixed items and reserved for
     * the backup entry, so ids stay in display order whether or not backup is added.
     */
    fun buildSettingItems(): List<CsgSettingItem> {
        // Only the pin lock button sets highlighted; the others use the default false.
        val result = mutableListOf(
            CsgSettingItem.Button(id = 1L, titleRes = R.string.preferences, iconRes = R.drawable.csg_icon_preferences, activity = CsgPreferencesSettingsActivity::class),
            CsgSettingItem.Button(id = 2L, titleRes = R.string.notification_and_sounds, iconRes = R.drawable.csg_icon_messaging, activity = CsgNotificationsAndSoundsSettingsActivity::class),
            CsgSettingItem.Button(id = 3L, titleRes = R.string.pin_lock, iconRes = R.drawable.csg_icon_lock, activity = CsgPinLockSettingsActivity::class, highlighted = true),
            CsgSettingItem.Button(id = 4L, titleRes = R.string.calls, iconRes = R.drawable.ic_fab_call, activity = CsgCallSettingsActivity::class),
            CsgSettingItem.Button(id = 5L, titleRes = R.string.battery_management, iconRes = R.drawable.csg_icon_battery, activity = CsgBatteryManagementActivity::class),
            CsgSettingItem.Separator(id = 7L),
            CsgSettingItem.Button(id = 8L, titleRes = R.string.troubleshooting, iconRes = R.drawable.csg_icon_forum, activity = CsgTroubleshootingActivity::class),
            CsgSettingItem.Button(id = 9L, titleRes = R.string.about, iconRes = R.drawable.csg_icon_info, activity = CsgAboutSettingsActivity::class),
        )
        // Backup entry goes right after battery management unless external content is disabled
        if (!context.resources.getBoolean(R.bool.disable_external_content)) {
            // Index 5 places backup after the five buttons with ids 1 to 5 and before the
            // separator, giving ids 1 to 9 in order. This index depends on the item order above,
            // so adding or removing an earlier item shifts where backup lands.
            result.add(
                index = 5,
                element = CsgSettingItem.Button(id = 6L, titleRes = R.string.backup, iconRes = R.drawable.csg_icon_backup, activity = CsgBackupSettingsActivity::class),
            )
        }
        // Yields nine items when external content is enabled and eight when the resource flag
        // disables it.
        return result
    }
}
