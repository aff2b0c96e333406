/*
 * Shows five tappable stars forming a rating from 1 to 5. A tap colors that star and every lower
 * one with the primary color, grays the rest, then reports the value to the optional listener.
 * Init blocks run in order, so the layout is inflated before the lazy star map first looks up its
 * views.
 */
package com.soltavia.csg4.components

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.prireto.sc3.R

class CsgRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        ViewGroup.inflate(context, com.cellcrypt.voicecypherultra.R.layout.csg_rating_bar, this)
    }

    private val starsWithRating by lazy {
        listOf(
                findViewById<ImageView>(R.id.very_bad_star) to 1,
                findViewById<ImageView>(R.id.bad_star) to 2,
                findViewById<ImageView>(R.id.fair_star) to 3,
                findViewById<ImageView>(R.id.good_star) to 4,
                findViewById<ImageView>(R.id.excellent_star) to 5
        ).toMap()
    }

    var onRatingChangedListener: ((Int) -> Unit)? = null

    init {
        starsWithRating.forEach { (star, rating) ->
            star?.setOnClickListener { setRating(rating) }
        }

        // Starts with all stars gray; the listener is still null here, so nothing is reported.
        setRating(0)
    }

    private fun setRating(rating: Int) {
        val primaryColor = resources.getColor(com.cellcrypt.voicecypherultra.R.color.flavor_primary_color, null)
        val fallbackColor = resources.getColor(com.cellcrypt.voicecypherultra.R.color.light_gray, null)

        starsWithRating.forEach { (star, starRating) ->
            val color = if (starRating <= rating) primaryColor else fallbackColor
            star?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        // Called on every tap, even when the rating is unchanged.
        onRatingChangedListener?.invoke(rating)
    }
}
