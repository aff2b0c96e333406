package com.soltavia.csg4.modules.settings.pinlock.configuration

import android.widget.TextView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.applock.CsgPinLockActivity
import com.soltavia.csg4.modules.applock.CsgPinLockParameters
import com.soltavia.csg4.modules.base.CsgPresenter

/** The PIN pad of the lock screen, setting a new PIN; its result is RESULT_OK once one is set. */
class CsgPinLockConfigurationActivity : CsgPinLockActivity() {

    override fun createPresenter(): CsgPresenter<CsgPinLockParameters> = CsgPinLockConfigurationPresenter(this)

    override fun setupViews() {
        findViewById<TextView>(com.prireto.sc3.R.id.csg_pinlock_forgot).setText(android.R.string.cancel)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun finish() {
        setResult(presenter.getParameters().resultCode)
        super.finish()
    }
}
