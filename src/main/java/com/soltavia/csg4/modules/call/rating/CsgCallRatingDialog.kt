/*
 * Shows a full-window bottom sheet where the user rates a call and, for low ratings, picks an
 * issue and may type a comment. The dialog owns a presenter whose parameters object holds all
 * state. Widget listeners write into that state, the presenter derives visibility flags from it,
 * and observers animate the sheet with one shared transition. Binding runs on show, and submit
 * hands a rating record to the presenter for export.
 */
package com.soltavia.csg4.modules.call.rating

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.components.CsgRatingBar
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.rating.CsgCallIssue
import com.soltavia.csg4.services.call.rating.CsgCallRating
import com.soltavia.csg4.services.call.rating.CsgCallRatingInfo
import com.soltavia.csg4.utils.view.animation.CsgTransitionListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.prireto.sc3.R.id
import unnamed.RatingObserver

class CsgCallRatingDialog(
        val activity: CsgCallActivity,
        private val call: CsgCall
) : BottomSheetDialog(activity, R.style.BottomSheetDialogStyle), CsgTransitionListener {

    val presenter = CsgCallRatingPresenter(context, call)
    /**
     * One transition object serves every animated change, and the dialog listens to it so dragging
     * is blocked until the animation ends.
     */
    val transition = AutoTransition().apply { addListener(this@CsgCallRatingDialog) }

    lateinit var bottomSheet: FrameLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>

    @Suppress("DEPRECATION")
    fun bindParameters(parameters: CsgCallRatingParameters) = parameters.run {
        dismissEvent.observe(activity) { dismiss() }

        // The sheet view and its behavior are kept here because the transition callbacks below use
        // both.
        findViewById<FrameLayout?>(com.google.android.material.R.id.design_bottom_sheet)?.let {
            bottomSheet = it
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet).apply {
                isFitToContents = true
                isHideable = true
                // Opening fully expanded with fit-to-contents makes the sheet's height follow the
                // groups shown or hidden below.
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        otherVisible.observe(activity) {
            TransitionManager.beginDelayedTransition(bottomSheet, transition)
            findViewById<View>(id.other_group)!!.visibility = if (it) View.VISIBLE else View.GONE
        }
        issuesVisible.observe(activity) {
            TransitionManager.beginDelayedTransition(bottomSheet, transition)
            findViewById<View>(id.options_group)!!.visibility = if (it) View.VISIBLE else View.GONE
        }
        rating.observe(activity) {
            TransitionManager.beginDelayedTransition(bottomSheet, transition)
            findViewById<View>(id.star_layout)!!.visibility = if (it != null) View.VISIBLE else View.GONE
        }
        rating.observe(activity, RatingObserver(2, this@CsgCallRatingDialog))

        // Writes the picked stars and then recomputes the flags, whose observers above show or
        // hide the issue and comment groups.
        findViewById<CsgRatingBar>(id.rating_bar)!!.onRatingChangedListener = {
            presenter.getParameters().rating.value = CsgCallRating.findByStars(it)
            presenter.updateVisibility()
        }

        findViewById<RadioGroup>(id.options_group_view)!!.setOnCheckedChangeListener { _, _ ->
            presenter.getParameters().issue.value =
                when (findViewById<RadioGroup>(id.options_group_view)!!.checkedRadioButtonId) {
                    R.id.lost_connection_option -> CsgCallIssue.LOST_CONNECTION
                    R.id.distorted_or_broken_speech_option -> CsgCallIssue.DISTORTED_OR_BROKEN_SPEECH
                    R.id.echo_option -> CsgCallIssue.ECHO
                    R.id.terminated_unexpectedly_option -> CsgCallIssue.UNEXPECTED_END
                    R.id.other_option -> CsgCallIssue.OTHER
                    else -> null
                }
            // Recomputing matters because picking or leaving OTHER changes whether the comment
            // group shows.
            presenter.updateVisibility()
        }

        findViewById<Button>(id.not_now_button)!!.setOnClickListener {
            dismiss()
        }

        // Ratings below GOOD carry the chosen issue, and the comment only with OTHER.
        findViewById<Button>(id.submit_button)!!.setOnClickListener {
            rating.value?.let { stars ->
                val chosenIssue = issue.value.takeIf { stars.stars < CsgCallRating.GOOD.stars }
                val comment = findViewById<EditText>(id.comment_view)!!.text.toString().takeIf { chosenIssue == CsgCallIssue.OTHER }
                presenter.exportReport(CsgCallRatingInfo(stars, chosenIssue, comment))
            }
            // The sheet closes even when no stars were picked, and then nothing is exported.
            dismiss()
        }

        loading.observe(activity) {
            // A null loading value returns early and leaves the button and progress bar as they
            // were.
            findViewById<Button>(id.submit_button)!!.isEnabled = !(it ?: return@observe)
            findViewById<ProgressBar>(id.progress_bar)!!.visibility = if (it) View.VISIBLE else View.GONE
        }

        // The options stay enabled unless loading is exactly true, so null counts as idle.
        loading.observe(activity) { findViewById<RadioGroup>(id.options_group_view)!!.isEnabled = it != true }

        // Each event item is created and shown as a separate dialog.
        dialogEvent.observe(activity) { it.create().show() }
    }

    // The sheet must not be dragged while its content animates
    override fun onTransitionStart(transition: Transition) {
        bottomSheetBehavior.isDraggable = false
    }

    override fun onTransitionEnd(transition: Transition) {
        bottomSheetBehavior.isDraggable = true
        // Relayout after the animation lets the sheet measure its new content height.
        bottomSheet.requestLayout()
    }

    override fun onTransitionCancel(transition: Transition) = Unit
    override fun onTransitionPause(transition: Transition) = Unit
    override fun onTransitionResume(transition: Transition) = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.csg_call_rating_dialog)
        // The window fills the screen, so the sheet behavior alone decides where the sheet sits.
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        // Binding waits for show, after the content has been set, so the view lookups inside it
        // find their views.
        setOnShowListener { bindParameters(presenter.getParameters()) }
    }

}
