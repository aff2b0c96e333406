package com.soltavia.csg4.modules.settings.pinlock

import android.content.Intent
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.settings.CsgSettingsListActivity
import com.soltavia.csg4.modules.settings.pinlock.configuration.CsgPinLockConfigurationActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.applock.CsgPinLockTimeoutOptions
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.PrivateKey

/**
 * The PIN lock on or off (turning it on sets a PIN; a PIN the server enforces stays on), a new
 * PIN, how long the app may stay away before it asks again, and the fingerprint.
 */
class CsgPinLockSettingsActivity : CsgSettingsListActivity() {

    override val titleRes = R.string.pin_lock

    override fun addRows() {
        val pinLock = CsgProvider.pinLockManager
        val pinSet = pinLock.isPinSet()
        val enforced = (CsgProvider.userDetails as UserDetailsImpl).isPinLockEnabled()
        addSwitch(R.string.pin_lock, pinSet, enabled = !(pinSet && enforced)) { on ->
            if (on) configurePin() else pinLock.removePin()
            refreshRows()
        }
        if (pinSet) {
            addButton(R.string.pin_lock_change) { configurePin() }
            val options = CsgPinLockTimeoutOptions.values()
            addChoice(R.string.pin_lock_timeout, options.map { getString(it.desc) }, pinLock.timeout.ordinal) {
                pinLock.timeout = options[it]
            }
            addSwitch(R.string.pin_lock_biometric, PrivateKey.BIOMETRIC_ENBALED)
        }
    }

    private fun configurePin() {
        startActivity(Intent(this, CsgPinLockConfigurationActivity::class.java))
    }
}
