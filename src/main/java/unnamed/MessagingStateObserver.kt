/*
 * Mirrors an observed value onto the messaging activity's recording and chat views. The mode code
 * fixes both which view changes and what type the value must have. Modes 0, 3 and 5 expect a
 * Boolean, mode 1 an Int string resource, and modes 2 and 4 a String. A value of another type
 * throws ClassCastException.
 */
package unnamed

import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

class MessagingStateObserver<T>(val mode: Int, val activity: Any) : Observer<T> {
    override fun onChanged(v: T) {
        when (mode) {
            0 -> {
                (activity as CsgMessagingActivity).findViewById<ImageButton>(R.id.stop_recording_button).visibility = ViewGroupUtilsApi14.c(v as Boolean)
                (activity as CsgMessagingActivity).findViewById<ImageButton>(R.id.recording_button).visibility = ViewGroupUtilsApi14.c(!(v as Boolean))
            }
            // The Int is resolved to text through the activity before it is set on the view.
            1 -> (activity as CsgMessagingActivity).findViewById<TextView>(R.id.recording_text).setText((v as Int).let { resId -> (activity as CsgMessagingActivity).getString(resId) })
            2 -> (activity as CsgMessagingActivity).findViewById<TextView>(R.id.recording_timer).text = v as String
            // The same window flag is added when the value is true and cleared when it is false.
            3 -> if (v as Boolean) (activity as CsgMessagingActivity).window.addFlags(128) else (activity as CsgMessagingActivity).window.clearFlags(128)
            4 -> ArchiverUtils.showMessage((activity as CsgMessagingActivity).findViewById<RelativeLayout>(R.id.messaging_layout), v as String)
            5 -> (activity as CsgMessagingActivity).findViewById<LinearLayout>(R.id.vn_lock).visibility = ViewGroupUtilsApi14.c(v as Boolean)
            else -> throw NullPointerException()
        }
    }
}
