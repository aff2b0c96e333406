/*
 * Two switches, each bound to a PrivateKey flag through the inherited addSwitch, turn activity
 * logging and error reporting on or off.
 */
package com.soltavia.csg4.modules.settings.troubleshooting

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.settings.CsgSettingsListActivity
import com.soltavia.csg4.storage.PrivateKey

/** Activity logging and error reporting. */
class CsgTroubleshootingActivity : CsgSettingsListActivity() {

    override val titleRes = R.string.troubleshooting

    override fun addRows() {
        addSwitch(R.string.activity_logging, PrivateKey.ACTIVITY_LOGGING)
        addSwitch(R.string.error_reporting, PrivateKey.ERROR_REPORTING_ENABLED)
    }
}
