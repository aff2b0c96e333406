package com.soltavia.csg4.modules.settings.call

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.settings.CsgSettingsListActivity
import com.soltavia.csg4.storage.PrivateKey

/** Call audio through Bluetooth, and vibration on an incoming call. */
class CsgCallSettingsActivity : CsgSettingsListActivity() {

    override val titleRes = R.string.calls

    override fun addRows() {
        addSwitch(R.string.bluetooth, PrivateKey.BLUETOOTH)
        addSwitch(R.string.vibrate_on_call, PrivateKey.VIBRATE_VOICE_ID)
    }
}
