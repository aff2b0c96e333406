/*
 * Handles the recording controls of the messaging activity: code 0 asks the messaging presenter to
 * stop recording, codes 1 and 2 both ask it to cancel, and any other code throws
 * NullPointerException.
 */
package unnamed

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import kotlin.jvm.internal.Lambda

class MessagingButtonClickHandler(val action: Int, val activity: Any) : Lambda<Unit>(1), (View) -> Unit {
    override fun invoke(view: View) {
        when (action) {
        0 -> (activity as CsgMessagingActivity).messagingPresenter.onRecordingStopClick()

        1 -> (activity as CsgMessagingActivity).messagingPresenter.onRecordingCancelClick()

        2 -> (activity as CsgMessagingActivity).messagingPresenter.onRecordingCancelClick()

        else -> throw NullPointerException()
        }
    }
}
