package com.soltavia.csg4.modules.settings.battery_management

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.settings.CsgSettingsListActivity
import com.soltavia.csg4.utils.CsgUtils

/**
 * Whether the system's battery optimisation may hold the app back; a tap asks for the exemption, or
 * opens the system's list once the app has it.
 */
class CsgBatteryManagementActivity : CsgSettingsListActivity() {

    override val titleRes = R.string.battery_management

    override fun addRows() {
        val optimized = CsgUtils.shouldRequestBatteryExemption(this)
        addButton(R.string.battery_optimization, getString(if (optimized) R.string.battery_optimized else R.string.battery_not_optimized)) {
            startActivity(
                if (optimized) Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:$packageName"))
                else Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            )
        }
    }
}
