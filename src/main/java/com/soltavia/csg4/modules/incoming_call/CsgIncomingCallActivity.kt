/*
 * Shows the incoming-call screen. bindParameters wires the hang-up and answer sliders to the
 * parameter callbacks and sets window flags. onParametersChanged renders every update in order: it
 * closes the screen when the call has ended, launches any pending intent once, shows any pending
 * message once, and then refreshes the contact's alias, name, initial and picture.
 */
package com.soltavia.csg4.modules.incoming_call

import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.soltavia.csg4.CsgSlider
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils

class CsgIncomingCallActivity : CsgActivity<CsgIncomingCallParameters>() {
    override fun getLayoutId(): Int = com.cellcrypt.voicecypherultra.R.layout.csg_incoming_call

    override fun createPresenter(): CsgPresenter<CsgIncomingCallParameters> {
        return CsgIncomingCallPresenter(this)
    }

    override fun onParametersChanged(parameters: CsgIncomingCallParameters) {

        // Ended is checked first, so after finish() no intent is launched and no view is touched.
        if (parameters.ended) {
            this.finish()
            return
        }

        parameters.intent?.let {

            // A non-null subtitle is used as the request code and then cleared, so the result
            // request is sent once.
            parameters.subtitle?.let {
                this.startActivityForResult(parameters.intent!!, it)
                parameters.subtitle = null
            } ?: run {
                this.startActivity(parameters.intent)
            }

            // Clearing the intent keeps a later update from launching the same activity again.
            parameters.intent = null
        }

        val layout = findViewById<ConstraintLayout>(R.id.csg_incoming_call_screen)

        parameters.title?.let {
            ArchiverUtils.showMessage(layout, it)
            parameters.title = null
        }

        findViewById<TextView>(R.id.csg_contact_alias).text = parameters.contactAlias
        findViewById<TextView>(R.id.csg_contact_name).text = parameters.contactName
        // The placeholder color and the first letter are reset on every update before the picture
        // request below.
        findViewById<ImageView>(R.id.csg_contact_picture)
            .setImageResource(com.cellcrypt.voicecypherultra.R.color.profile_picture_background)
        findViewById<TextView>(R.id.csg_name_letter).text =
            Utils.getFirstLetter(parameters.contactName)
        ViewGroupUtilsApi14.a(
            ViewGroupUtilsApi14.a(
                Glide.with(this@CsgIncomingCallActivity),
                parameters.pictureUrl,
                parameters.pictureBytes
            ),
            findViewById<TextView>(R.id.csg_name_letter)
        ).into(findViewById<ImageView>(R.id.csg_contact_picture))
    }

    override fun bindParameters(parameters: CsgIncomingCallParameters) {
        findViewById<CsgSlider>(R.id.csg_hangup).onSlideCompleteListener = parameters.hangupClickListener
        findViewById<CsgSlider>(R.id.csg_answer).onSlideCompleteListener = parameters.answerClickListener
        // These flags let the screen appear over the lock screen, turn the display on and keep it
        // on while ringing.
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }
}
