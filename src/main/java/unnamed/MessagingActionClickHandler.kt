/*
 * Handles the messaging activity's selection and chat actions, chosen by a code. Codes 0 and 1
 * delete or copy the selected messages, and code 2 sends the chat box text to the main chat
 * action. Code 3 tells the scroll presenter the list reached the top, and codes 4 and 5 start a
 * call. Each branch goes through the activity's messaging presenter.
 */
package unnamed

import android.content.ClipData
import android.view.View
import android.widget.EditText
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch

class MessagingActionClickHandler(val action: Int, val activity: Any) : Lambda<Unit>(1), (View) -> Unit {
    override fun invoke(view: View) {
        when (action) {
            0 -> {
                val presenter = (activity as CsgMessagingActivity).messagingPresenter
                val selection = presenter.selectionPresenter
                val list = presenter.messageList
                // The selection is read into a list before it is cleared below, so the deletion
                // launched next still gets these messages after the selection is emptied.
                val selected: List<CsgMessage> = selection.getSelectedMessages(list)
                // Deletion runs in a coroutine on the selection presenter's scope, so the
                // selection can be cleared before the deletion finishes.
                selection.launch { selection.deleteMessages(selected) }
                selection.clearSelection(list)
            }
            1 -> {
                val presenter = (activity as CsgMessagingActivity).messagingPresenter
                val selection = presenter.selectionPresenter
                val list = presenter.messageList
                val selected = selection.getSelectedMessages(list)
                // When the selection cannot be copied, nothing happens and the selection stays in
                // place.
                if (selection.canCopy(selected)) {
                    // Selected messages in order, one per line
                    val text = selected.sortedBy { it.timeMillis }
                        .joinToString(System.lineSeparator()) { selection.copyTextOf(it) }
                    // Messages stamped 200 and 100 are copied as the text of the one at 100, a
                    // line separator, then the text of the one at 200; the clip carries an empty
                    // label.
                    selection.clipboard.setPrimaryClip(ClipData.newPlainText("", text))
                    presenter.getParameters().toastMessage.value = R.string.messages_copied
                    selection.clearSelection(list)
                }
            }
            2 -> (activity as CsgMessagingActivity).messagingPresenter.onChatMainActionClicked(activity.findViewById<EditText>(R.id.chat_box).text.toString())
            3 -> (activity as CsgMessagingActivity).messagingPresenter.scrollPresenter.onScrolledToTop()
            // Codes 4 and 5 differ only in the flag passed to startCall.
            4 -> (activity as CsgMessagingActivity).messagingPresenter.startCall(false)
            5 -> (activity as CsgMessagingActivity).messagingPresenter.startCall(true)
            else -> throw NullPointerException()
        }
    }
}
