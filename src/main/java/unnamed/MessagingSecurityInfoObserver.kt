/*
 * Reacts to security-info updates for CsgMessagingActivity, with `$this` choosing the reaction: 0
 * fills or hides the security banner, and 1 passes the value to showSecurityInfo. T is cast
 * unchecked, so the value must be a CsgSecurityInfo.
 */
package unnamed

import android.view.View
import androidx.lifecycle.Observer
import com.soltavia.csg4.components.CsgSecurityBannerView
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.prireto.sc3.R

class MessagingSecurityInfoObserver<T>(private val `$this`: Int, private val `$receiver`: Any):
        Observer<T> {
    override fun onChanged(it: T) {
        when (`$this`) {
            0 -> {
                (`$receiver` as CsgMessagingActivity).apply {
                    // Only the null path sets visibility here, so a later non-null value is not
                    // set back to VISIBLE by this code.
                    if (it != null) {
                        findViewById<CsgSecurityBannerView>(
                                R.id.security_info_banner).setSecurityInfo(it as CsgSecurityInfo)
                    } else {
                        findViewById<CsgSecurityBannerView>(
                                R.id.security_info_banner).visibility = View.GONE
                    }
                }
            }
            1 -> {
                (`$receiver` as CsgMessagingActivity).apply {
                    // Unlike index 0, a null value fails this cast and throws.
                    showSecurityInfo(it as CsgSecurityInfo)
                }
            }
            else -> throw KotlinNullPointerException()
        }
    }
}
