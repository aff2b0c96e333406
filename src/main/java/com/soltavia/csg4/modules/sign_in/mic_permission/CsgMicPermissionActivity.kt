/*
 * Shows a screen that asks for microphone access. Its text names the app, and the OK button hands
 * the request to the presenter. Two observers on the presenter's parameters react to the outcome.
 * A finish event closes the screen. An error event shows the denial text in the mic layout and
 * leaves the screen open for another try.
 */
package com.soltavia.csg4.modules.sign_in.mic_permission

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.google.android.material.button.MaterialButton
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

class CsgMicPermissionActivity : CsgActivity<CsgMicPermissionParameters>() {
    override fun getLayoutId() = com.cellcrypt.voicecypherultra.R.layout.csg_mic_permission

    override fun bindParameters(params: CsgMicPermissionParameters) {
        // Type codes pick each observer's action: 0 goes with the finish event and 1 with the
        // error text.
        params.finishEvent.observe(this, ActivityObserver(0, this))
        params.errorMessageEvent.observe(this, ActivityObserver(1, this))

        // The description string takes the app name as its format argument.
        findViewById<TextView>(R.id.description_view).text =
            getString(
                com.cellcrypt.voicecypherultra.R.string.allow_access_to_microphone_description,
                getString(com.cellcrypt.voicecypherultra.R.string.app_name)
            )

        findViewById<MaterialButton>(R.id.ok_button)
            .setOnClickListener { getMicPresenter().requestMicPermission() }
    }

    override fun createPresenter(): CsgPresenter<CsgMicPermissionParameters> =
        CsgMicPermissionPresenter()

    /**
     * This cast holds because createPresenter builds this presenter type.
     */
    fun getMicPresenter() = presenter as CsgMicPermissionPresenter

    /**
     * Back presses are ignored, so the screen closes only when the finish event arrives.
     */
    override fun onBackPressed() { }

    // type 0 closes the screen, type 1 shows the given string resource as an error message
    class ActivityObserver<T>(
        private val type: Int,
        private val owner: CsgMicPermissionActivity
    ) : Observer<T> {
        override fun onChanged(value: T) {
            when (type) {
                0 -> owner.finish()
                // The error event carries the text; any other value type fails this
                // cast.
                1 -> ArchiverUtils.showMessage(owner.findViewById<ConstraintLayout>(R.id.mic_layout), value as String)
                else -> throw NullPointerException()
            }
        }
    }
}
