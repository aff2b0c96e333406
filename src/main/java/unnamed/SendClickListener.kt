/*
 * On click, reads the quality scale from the view's radio group and passes it to the messaging
 * presenter's updateQualityPreview.
 */
package unnamed

import android.view.View
import android.widget.RadioGroup
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.prireto.sc3.R

class SendClickListener(
    private val mode: Int,
    private val activity: Any,
    private val view: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            else -> (activity as CsgMessagingActivity).messagingPresenter.updateQualityPreview(activity.getQualityScale((view as View).findViewById<RadioGroup>(R.id.radio_group)))
        }
    }
}
