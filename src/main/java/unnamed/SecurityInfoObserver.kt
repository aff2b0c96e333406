/*
 * Reflects call security details in the call activity. Kind 1 hands the value to the activity's
 * static onSecurityInfo. Any other kind takes a CsgCallSecurityInfoValue and casts its
 * securityInfo to CsgDefaultSecurityInfo. It then fills the fingerprint and security info views
 * and finally calls updateSecurityInfo.
 */
package unnamed

import android.widget.TextView
import androidx.lifecycle.Observer
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.modules.call.CsgCallSecurityInfoValue
import com.soltavia.csg4.services.call.CsgDefaultSecurityInfo
import com.soltavia.csg4.services.call.CsgSecurityInfo

class SecurityInfoObserver<T>(
    private val kind: Int,
    private val activity: Any
) : Observer<T> {
    override fun onChanged(t: T) {
        when (kind) {
            1 -> CsgCallActivity.onSecurityInfo(activity as CsgCallActivity, t as CsgSecurityInfo)
            else -> {
                val info = t as CsgCallSecurityInfoValue
                (activity as CsgCallActivity).findViewById<TextView>(com.prireto.sc3.R.id.csg_fingerprint_text).text = (info.securityInfo as CsgDefaultSecurityInfo).peerId ?: activity.getString(R.string.fingerprint_placeholder)
                activity.findViewById<TextView>(com.prireto.sc3.R.id.csg_security_info).text = (info.securityInfo as CsgDefaultSecurityInfo).displayName
                // The drawable goes in the end position only, sized by its intrinsic bounds, with
                // no start, top or bottom drawable.
                activity.findViewById<TextView>(com.prireto.sc3.R.id.csg_security_info).setCompoundDrawablesWithIntrinsicBounds(null, null, (info.securityInfo as CsgDefaultSecurityInfo).background, null)
                activity.updateSecurityInfo(info)
            }
        }
    }
}
