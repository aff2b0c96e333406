/*
 * Click handler for two buttons of CsgCallRatingDialog, chosen by kind. Both buttons work through
 * the dialog's presenter and report back by setting LiveData values in getParameters() rather than
 * acting on the dialog directly. Kind 0 either queues a one-time dialog about rating settings or
 * asks for dismissal. Kind 1 reads the comment field, exports a CsgCallRatingInfo built from the
 * chosen rating and issue, then asks for dismissal.
 */
package unnamed

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.call.rating.CsgCallRatingDialog
import com.soltavia.csg4.services.call.rating.CsgCallIssue
import com.soltavia.csg4.services.call.rating.CsgCallRating
import com.soltavia.csg4.services.call.rating.CsgCallRatingInfo
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.CsgDialogUtils

/**
 * Handles the call rating dialog's buttons
 */
class CallRatingClickListener(val kind: Int, val owner: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                owner as CsgCallRatingDialog
                owner.presenter.run {
                    // The settings hint is shown only once
                    if (!privateStorage.getBoolean(PrivateKey.CALL_RATING_SETTING_ACKNOWLEDGE_DISPLAYED)) {
                        // The flag is stored before the builder is posted, so the hint is not
                        // offered again even if that dialog is closed without a choice.
                        privateStorage.putBoolean(PrivateKey.CALL_RATING_SETTING_ACKNOWLEDGE_DISPLAYED, true)
                        val builder: AlertDialog.Builder = CsgDialogUtils.getMessageDialogBuilderForRes(
                            context,
                            R.string.call_rating,
                            R.string.rating_open_settings_dialog_description
                        )
                        builder.setPositiveButton(
                            R.string.dialog_message_open_settings,
                            CallRatingDialogClickListener(0, this)
                        )
                        builder.setNegativeButton(
                            R.string.acknowledge,
                            CallRatingDialogClickListener(1, this)
                        )
                        // A builder, not a built dialog, is posted, and whatever observes
                        // dialogEvent creates and shows it; no dismissal is requested on this
                        // path.
                        getParameters().dialogEvent.value = builder
                    } else {
                        getParameters().dismissEvent.value = Unit
                    }
                }
            }
            1 -> {
                owner as CsgCallRatingDialog
                owner.presenter.run {
                    // The !! throws if the dialog has no comment_view.
                    val text = owner.findViewById<EditText>(com.prireto.sc3.R.id.comment_view)!!.text?.toString()
                    // With no rating chosen, return@run leaves the presenter block early, so
                    // nothing is exported and dismissEvent stays untouched.
                    val rating = getParameters().rating.value ?: return@run
                    // Only ratings below GOOD carry an issue, and the typed comment is kept only
                    // when the issue is OTHER. A low rating with any other issue exports rating
                    // and issue with a null comment.
                    if (rating.stars < CsgCallRating.GOOD.stars) {
                        val issue = getParameters().issue.value
                        exportReport(
                            CsgCallRatingInfo(
                                rating, issue, when (issue) {
                                    CsgCallIssue.OTHER -> text
                                    else -> null
                                }
                            )
                        )
                    } else {
                        exportReport(
                            CsgCallRatingInfo(
                                rating, null, null
                            )
                        )
                    }
                    getParameters().dismissEvent.value = Unit
                }
            }
            else -> throw NullPointerException()
        }
    }
}
