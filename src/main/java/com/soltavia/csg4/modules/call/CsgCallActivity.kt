/*
 * Runs the in-call screen for a CsgCallParameters model held by a CsgCallPresenter. bindParameters
 * runs once to attach click listeners and LiveData observers, so later changes reach the views
 * without further wiring. onParametersChanged refreshes the contact views and consumes any pending
 * intent or dialog builder. The helpers in the companion object and the nested listener classes
 * reach back through getCallPresenter to change the call, its sound output and its dismissal. The
 * screen closes through dismissEvent, which both the back button and the end-of-call rating dialog
 * set.
 */
package com.soltavia.csg4.modules.call

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.call.rating.CsgCallRatingDialog
import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.CsgDefaultSecurityInfo
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.soltavia.csg4.services.call.CsgSoundOutputType
import com.soltavia.csg4.utils.dialog.CsgSoundOutputDialog
import com.soltavia.csg4.utils.view.animation.CsgColorTransitionAnimator
import com.prireto.sc3.utils.Utils
import unnamed.CallKeypadClickListener
import unnamed.SecurityInfoObserver

class CsgCallActivity : CsgActivity<CsgCallParameters>() {

	/**
	 * Each pending intent or dialog builder is cleared after use, so running this method again for
	 * the same parameters does not launch it twice.
	 */
	override fun onParametersChanged(parameters: CsgCallParameters) {
		parameters.intent?.let { intent ->
			parameters.requestCode?.let {
				// Clearing requestCode makes the next intent start without a result unless the
				// caller sets a new code.
				startActivityForResult(intent, it)
				parameters.requestCode = null
			} ?: run {
				startActivity(intent)
			}
			parameters.intent = null
		}

		parameters.dialogBuilder?.let {
			it.create().show()
			parameters.dialogBuilder = null
		}
		// update the UI
		findViewById<TextView>(R.id.csg_name_letter).text =
			Utils.getFirstLetter(parameters.durationText)

		// The background colour is set before the Glide load, so that colour shows until the load
		// fills the view.
		findViewById<ImageView>(R.id.csg_contact_picture)
			.setImageResource(R.color.profile_picture_call_background)

		val builder: RequestBuilder<Drawable> =
			ViewGroupUtilsApi14.a(Glide.with(this), parameters.remoteName, parameters.sessionKey)
		ViewGroupUtilsApi14.a(builder, findViewById<TextView>(R.id.csg_name_letter))
			.into(findViewById<ImageView>(R.id.csg_contact_picture))
		// The hang-up button is enabled only while isMuted is true; ButtonClickListener sets it to
		// false before it hangs up.
		findViewById<ImageView>(R.id.csg_hangup_button).isEnabled = parameters.isMuted
		findViewById<TextView>(R.id.csg_contact_name).text = parameters.durationText
		findViewById<TextView>(R.id.csg_contact_alias).text = parameters.subtitle2
		findViewById<EditText>(R.id.csg_dial_input).setText(parameters.title2)
	}

	override fun bindParameters(parameters: CsgCallParameters) {

		// Every path that closes the screen goes through this observer, including the rating
		// dialog's dismiss listener and the back button.
		parameters.dismissEvent.observe(this, Observer { finish() })

		findViewById<ImageView>(R.id.csg_hangup_button)
			.setOnClickListener(ButtonClickListener(0, this))
		findViewById<ImageView>(R.id.csg_back_button)
			.setOnClickListener(ButtonClickListener(1, this))
		findViewById<ImageView>(R.id.csg_dialpad_button)
			.setOnClickListener(CallKeypadClickListener(4, this))
		findViewById<Button>(R.id.dial_one)
			.setOnClickListener(CallKeypadClickListener(5, this))
		findViewById<Button>(R.id.dial_two)
			.setOnClickListener(CallKeypadClickListener(6, this))
		findViewById<Button>(R.id.dial_three)
			.setOnClickListener(CallKeypadClickListener(7, this))
		findViewById<Button>(R.id.dial_four)
			.setOnClickListener(CallKeypadClickListener(8, this))
		findViewById<Button>(R.id.dial_five)
			.setOnClickListener(CallKeypadClickListener(9, this))
		findViewById<Button>(R.id.dial_six)
			.setOnClickListener(CallKeypadClickListener(10, this))
		findViewById<Button>(R.id.dial_seven)
			.setOnClickListener(CallKeypadClickListener(11, this))
		findViewById<Button>(R.id.dial_eight)
			.setOnClickListener(CallKeypadClickListener(12, this))
		findViewById<Button>(R.id.dial_nine)
			.setOnClickListener(CallKeypadClickListener(0, this))
		findViewById<Button>(R.id.dial_zero)
			.setOnClickListener(CallKeypadClickListener(1, this))
		findViewById<Button>(R.id.dial_star)
			.setOnClickListener(CallKeypadClickListener(2, this))
		findViewById<Button>(R.id.dial_hash)
			.setOnClickListener(CallKeypadClickListener(3, this))

		// These flags let the call screen show over the lock screen and keep the display on.
		// Suppress only silences the deprecation warnings for these constants.
		@Suppress("DEPRECATION")
		window.addFlags(
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		)

		parameters.statusText.observe(this, Observer {
			findViewById<TextView>(R.id.csg_call_timer).text = it
		})

		// The new state is the inverse of call.isMuted. The value posted afterwards is read again
		// from the call, so the mic icon shows the state the engine reports and not the requested
		// one. postValue delivers it later on the main thread.
		findViewById<ImageView>(R.id.csg_mic_button).setOnClickListener {
			val soundConfigPresenter = getCallPresenter(this).soundConfigPresenter
			val call = soundConfigPresenter.call as CallImpl
			val muted = !call.isMuted
			call.engine.audio().setMuted(muted)
			soundConfigPresenter.parameters.isMicMuted.postValue(call.isMuted)
		}

		// If muted is true, the icon is tinted with the dark theme colour on a white circle. If
		// false, it is tinted white on an alpha circle.
		parameters.soundConfigParameters.isMicMuted.observe(this, Observer {
			findViewById<ImageView>(R.id.csg_mic_button).setColorFilter(getMuteColor(this, it))
			findViewById<ImageView>(R.id.csg_mic_button).background =
				getMuteBackground(it)
		})

		findViewById<ImageView>(R.id.csg_speaker_button).setOnClickListener {
			val soundConfigPresenter = getCallPresenter(this).soundConfigPresenter
			// Without Bluetooth there are only two outputs, so a tap swaps them directly. With
			// Bluetooth, an event is posted instead so the user can choose from all outputs.
			if (!soundConfigPresenter.isBluetoothAvailable()) {
				// toggle between the internal speaker and the loudspeaker
				if ((soundConfigPresenter.call as CallImpl).soundOutput == CsgSoundOutputType.INTERNAL_SPEAKER) {
					soundConfigPresenter.selectSoundOutput(CsgSoundOutputType.LOUDSPEAKER)
				} else {
					soundConfigPresenter.selectSoundOutput(CsgSoundOutputType.INTERNAL_SPEAKER)
				}
			} else {
				soundConfigPresenter.parameters.soundOutputEvent.postValue(Unit)
			}
		}

		// Kind 0 shows the speaker button as active for the loudspeaker. Kind 1 shows it as
		// inactive for the earpiece. The icon follows the output type.
		parameters.soundConfigParameters.loudspeakerActive
			.observe(this, Observer { SpeakerObserver(if (it) 0 else 1, this).onChanged(Unit) })
		parameters.soundConfigParameters.outputType
			.observe(this, unnamed.SpeakerObserver(1, this))
		// The dialog's selection goes straight to selectSoundOutput on the current presenter.
		parameters.soundConfigParameters.soundOutputEvent.observe(this, Observer {
			CsgSoundOutputDialog(this).apply {
				soundOutputSelectedListener = {
					getCallPresenter(this@CsgCallActivity)
						.soundConfigPresenter.selectSoundOutput(it)
				}
			}.show()
		})

		findViewById<TextView>(R.id.csg_fingerprint_text)
			.text = getString(R.string.fingerprint_placeholder)

		// The block needs securityInfoValue to already hold a value whose securityInfo is a
		// CsgDefaultSecurityInfo. Otherwise the !! or the cast throws. It posts the event only
		// when that info has a subtitle.
		ViewGroupUtilsApi14.a(findViewById<TextView>(R.id.csg_security_info)) {
			val presenter = getCallPresenter(this)
			val info = presenter.getParameters().securityInfoValue.value!!.securityInfo as CsgDefaultSecurityInfo
			if (info.subtitle != null) {
				presenter.getParameters().securityInfoEvent.postValue(info)
			}
		}

		// security info
		parameters.securityInfoValue.observe(this, SecurityInfoObserver(0, this))
		parameters.securityInfoEvent.observe(this, SecurityInfoObserver(1, this))

		// Call result
		parameters.callEvent.observe(
			this, Observer { showRatingDialog(this, it) })
	}

	/**
	 * When animating, the background fades from the "none" security colour to the info's colour
	 * over 2000 ms and the text slides up. Otherwise the colour is set at once with no transition.
	 */
	fun updateSecurityInfo(value: CsgCallSecurityInfoValue) {
		// update views
		if (value.shouldAnimate) {
			// animate color change
			CsgColorTransitionAnimator(
				findViewById<ConstraintLayout>(R.id.csg_base_layout),
				intArrayOf(
					resources.getColor(
						R.color.security_info_none_color, null
					),
					(value.securityInfo as CsgDefaultSecurityInfo).backgroundColor
				),
				2000 // milliseconds
			).start()
			// animate security info text change
			findViewById<TextView>(R.id.csg_security_info).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.slide_up)
			)
		} else {
			findViewById<ConstraintLayout>(R.id.csg_base_layout).setBackgroundColor(
				(value.securityInfo as CsgDefaultSecurityInfo).backgroundColor
			)
		}
	}

	private fun showSecurityInfoDialog(info: CsgSecurityInfo) {
		CsgCallSecurityInfoDialog(this, info).show()
	}

	/**
	 * Group lookup is nullable, so a layout without that group skips its visibility change. Hiding
	 * uses INVISIBLE rather than GONE, so the dialpad keeps its layout space.
	 */
	fun updateDialpadVisibility(parameters: CsgCallParameters) {
		val hiddenByDialpadGroup: Group? = findViewById<Group>(R.id.csg_views_hidden_by_dialpad)
		if (parameters.isVideoEnabled) {
			hiddenByDialpadGroup?.visibility = View.GONE
			findViewById<View>(R.id.csg_dialpad)
				.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in))
			findViewById<View>(R.id.csg_dialpad).visibility = View.VISIBLE
		} else {
			hiddenByDialpadGroup?.visibility = View.VISIBLE
			findViewById<View>(R.id.csg_dialpad).visibility = View.INVISIBLE
		}

		// isActive gives the dialpad button the same look as the mic and speaker buttons: a dark
		// tint on a white circle when true, and white on an alpha circle when false.
		findViewById<ImageView>(R.id.csg_dialpad_button).setColorFilter(
				if (parameters.isActive) resources.getColor(R.color.dark_theme_color, null) else resources.getColor(
						R.color.white,
						null
				)
		)
		findViewById<ImageView>(R.id.csg_dialpad_button).background =
				getMuteBackground(parameters.isActive)
	}

	/**
	 * The mic, speaker and dialpad buttons all use this. true selects white_circle and false
	 * selects alpha_circle. A null theme loads the drawable without theme attributes.
	 */
	fun getMuteBackground(muted: Boolean): Drawable = resources.getDrawable(
		if (muted) R.drawable.white_circle else R.drawable.alpha_circle, null
	)

	override fun createPresenter() = CsgCallPresenter(this)

	override fun getLayoutId(): Int {
		return R.layout.csg_call
	}

	companion object {

		/**
		 * The cast assumes the activity's presenter is a CsgCallPresenter and throws
		 * ClassCastException if it is not.
		 */
		@JvmStatic
		fun getCallPresenter(activity: CsgCallActivity): CsgCallPresenter =
			(activity.presenter as CsgCallPresenter)

		fun getMuteColor(activity: CsgCallActivity, muted: Boolean): Int =
			activity.resources.getColor(
				if (muted) R.color.dark_theme_color else R.color.white, null
			)

		fun onSecurityInfo(activity: CsgCallActivity, info: CsgSecurityInfo) = activity.showSecurityInfoDialog(info)

		/**
		 * It swaps the masked background for plain black and a visible cover before showing the
		 * dialog. Dismissing the dialog sets dismissEvent synchronously with value rather than
		 * postValue, and the observer from bindParameters then finishes the activity.
		 */
		private fun showRatingDialog(activity: CsgCallActivity, call: CsgCall) {
			// remove the background mask
			activity.findViewById<ConstraintLayout>(R.id.csg_base_layout)
				.setBackgroundColor(Color.BLACK)
			activity.findViewById<ImageView>(R.id.csg_background_mask).visibility = View.GONE
			activity.findViewById<View>(R.id.csg_background_cover).visibility = View.VISIBLE
			CsgCallRatingDialog(activity, call).apply {
				setOnDismissListener {
					getCallPresenter(activity).getParameters().dismissEvent.value = Unit
				}
			}.show()
		}
	}

	/**
	 * kind selects one of two fixed looks: 0 gives the active style (dark tint, white circle) and
	 * 1 gives the inactive style (white tint, alpha circle). Any other kind throws when the
	 * observer fires, not when it is built.
	 */
	private class SpeakerObserver(
		private val kind: Int,
		private val activity: CsgCallActivity
	) : Observer<Unit> {

		override fun onChanged(value: Unit) {
			when (kind) {
				0 -> {
					activity.findViewById<ImageView>(R.id.csg_speaker_button)
						.setColorFilter(getMuteColor(activity, true))
					activity.findViewById<ImageView>(R.id.csg_speaker_button)
						.background = activity.getMuteBackground(true)
				}
				1 -> {
					activity.findViewById<ImageView>(R.id.csg_speaker_button)
						.setColorFilter(getMuteColor(activity, false))
					activity.findViewById<ImageView>(R.id.csg_speaker_button)
						.background = activity.getMuteBackground(false)
				}
				else -> throw IllegalStateException()
			}
		}
	}

	/**
	 * kind 0 is hang up and kind 1 is back. Any other kind throws IllegalStateException on click.
	 */
	private class ButtonClickListener(
		private val kind: Int,
		private val activity: CsgCallActivity
	) : View.OnClickListener {

		override fun onClick(v: View?) {
			when (kind) {
				// hang up button
				0 -> {
					// isMuted is changed and observers are notified before hangUp, so the
					// parameter change is sent out even if the call ends immediately afterwards.
					val presenter = getCallPresenter(activity)
					presenter.getParameters().isMuted = false
					presenter.getParameters().notifyObserver()
					(presenter.call as CallImpl).hangUp()
				}
				// back button
				1 -> getCallPresenter(activity).getParameters().dismissEvent.value = Unit
				else -> throw IllegalStateException()
			}
		}
	}

}
