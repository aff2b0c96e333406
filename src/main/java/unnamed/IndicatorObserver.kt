/*
 * Fades one of two indicators of the messaging activity in or out as a Boolean LiveData changes.
 * Kind 1 drives the new message indicator, and any other kind drives the bottom indicator button.
 * Both branches follow the same steps. True makes the view visible, then runs an 800 ms fade from
 * alpha 0 to 1. False runs an 800 ms fade from 1 to 0 and attaches a fade-out listener.
 */
package unnamed

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.Observer
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.utils.CsgAnimationFadeOutListener
import com.prireto.sc3.R

class IndicatorObserver<T>(
    private val kind: Int,
    private val activity: Any
) : Observer<T> {
    override fun onChanged(t: T) {
        when (kind) {
            1 -> {
                val visible = t as Boolean
                val button = (activity as CsgMessagingActivity).findViewById<ImageView>(R.id.new_msg_indicator)
                // The fade-in decelerates, so it starts fast and settles. The view is set VISIBLE
                // before the animation starts because a view that is not visible would not show
                // it.
                if (visible) {
                    val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
                    alphaAnimation.interpolator = DecelerateInterpolator()
                    alphaAnimation.duration = 800L
                    // Clearing first cancels any fade still running from the previous value, so a
                    // quick false then true starts the new fade cleanly.
                    button.clearAnimation()
                    button.visibility = View.VISIBLE
                    button.startAnimation(alphaAnimation)
                } else {
                    val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
                    alphaAnimation.interpolator = AccelerateInterpolator()
                    alphaAnimation.duration = 800L
                    // The fade-out accelerates, and this branch changes no visibility itself. The
                    // listener receives the animation, the 800 ms duration and the view, so any
                    // work after the fade belongs to it.
                    alphaAnimation.setAnimationListener(CsgAnimationFadeOutListener(alphaAnimation, 800L, button))
                    button.clearAnimation()
                    button.startAnimation(alphaAnimation)
                }
            }
            else -> {
                val visible = t as Boolean
                val button = (activity as CsgMessagingActivity).findViewById<ImageButton>(R.id.bottom_indicator)
                if (visible) {
                    val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
                    alphaAnimation.interpolator = DecelerateInterpolator()
                    alphaAnimation.duration = 800L
                    button.clearAnimation()
                    button.visibility = View.VISIBLE
                    button.startAnimation(alphaAnimation)
                } else {
                    // This mirrors the kind 1 branch for the ImageButton. When changing the
                    // duration, keep the animation's 800L and the listener's 800L together.
                    val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
                    alphaAnimation.interpolator = AccelerateInterpolator()
                    alphaAnimation.duration = 800L
                    alphaAnimation.setAnimationListener(CsgAnimationFadeOutListener(alphaAnimation, 800L, button))
                    button.clearAnimation()
                    button.startAnimation(alphaAnimation)
                }
            }
        }
    }
}
