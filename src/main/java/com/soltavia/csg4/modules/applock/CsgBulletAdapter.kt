/*
 * Binds a row of bullets and animates each one as it fills or empties. A circular reveal grows the
 * filled image from its center, and a reverse reveal shrinks it and then hides it. Stable ids let
 * RecyclerView rebind the same holder for a bullet, so the holder's visibility and any running
 * shrink are compared with the bullet's new state to decide whether to animate.
 */
package com.soltavia.csg4.modules.applock

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import kotlin.math.max

class CsgBulletAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val fullBullet = itemView.findViewById<ImageView>(com.prireto.sc3.R.id.pin_full_bullet)
        /**
         * The running shrink, kept so a later bind can see that it is still running and cancel it.
         */
        var shrinkAnimation: Animator? = null
    }

    /**
     * Replaced as a whole; setting it alone does not notify the adapter.
     */
    var bullets: List<CsgBullet> = emptyList()

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int) = bullets[position].id

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).let {
            val bullet = bullets[position]
            // A holder that is still shrinking counts as empty, so binding a full bullet to it
            // restarts the reveal.
            val holderFull = it.fullBullet.visibility == View.VISIBLE && it.shrinkAnimation?.isRunning != true

            if (bullet.full != holderFull) {
                if (bullet.full) {
                    it.fullBullet.clearAnimation()
                    // Cancelling fires the shrink's end listener, which hides the view; setting
                    // VISIBLE afterwards keeps the bullet shown.
                    it.shrinkAnimation?.cancel()
                    val rect = Rect()
                    it.fullBullet.getDrawingRect(rect)
                    // Using the larger side as the radius covers the whole view from its center:
                    // for a 20x20 bullet, 20 exceeds the half-diagonal of about 14.
                    val radius = max(rect.width(), rect.height())

                    val circularAnimation = ViewAnimationUtils.createCircularReveal(
                        it.fullBullet,
                            rect.centerX(), rect.centerY(),
                        0f,
                        radius.toFloat()
                    )

                    it.fullBullet.visibility = View.VISIBLE
                    circularAnimation.start()
                } else {
                    it.fullBullet.clearAnimation()
                    val rect = Rect()
                    it.fullBullet.getDrawingRect(rect)
                    val radius = max(rect.width(), rect.height())

                    val circularAnimation = ViewAnimationUtils.createCircularReveal(
                        it.fullBullet,
                            rect.centerX(), rect.centerY(),
                        radius.toFloat(),
                        0f
                    )

                    // Hide the bullet once the shrinking reveal has finished
                    val fullBullet = it.fullBullet
                    circularAnimation.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            // INVISIBLE keeps the bullet's space, so the row does not shift.
                            fullBullet.visibility = View.INVISIBLE
                        }
                    })

                    it.shrinkAnimation = circularAnimation
                    circularAnimation.start()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.csg_bullet_item, parent, false))
    }

    override fun getItemCount(): Int = bullets.size
}
