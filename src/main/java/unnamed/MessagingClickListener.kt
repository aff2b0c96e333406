/*
 * Forwards view clicks on CsgMessagingActivity to its messagingPresenter, with `$this` choosing
 * the action: 0 toggles message selection, and 1 and 2 both open group info. Any other value
 * throws KotlinNullPointerException.
 */
package unnamed

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity

class MessagingClickListener(private val `$this`: Int, private val `$receiver`: Any):
        View.OnClickListener {
    override fun onClick(it: View?) {
        when (`$this`) {
            0 -> {
                (`$receiver` as CsgMessagingActivity).messagingPresenter.apply {
                    // A click while in selection mode clears the selection over messageList rather
                    // than setting the mode flag. Otherwise selection mode is requested through
                    // postValue(true).
                    if (selectionPresenter.isSelectionMode) {
                        selectionPresenter.clearSelection(messageList)
                    } else {
                        getParameters().selectionMode.postValue(true)
                    }
                }
            }
            1 -> {
                (`$receiver` as CsgMessagingActivity).messagingPresenter.apply {
                    openGroupInfo()
                }
            }
            2 -> {
                (`$receiver` as CsgMessagingActivity).messagingPresenter.apply {
                    openGroupInfo()
                }
            }
            else -> throw KotlinNullPointerException()
        }
    }
}
