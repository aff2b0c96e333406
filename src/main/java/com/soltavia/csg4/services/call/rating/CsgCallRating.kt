/*
 * Maps star counts 1 to 5 to ratings, each paired with its description string resource id.
 */
package com.soltavia.csg4.services.call.rating

import com.cellcrypt.voicecypherultra.R

enum class CsgCallRating(val stars: Int, val description: Int) {
    VERY_BAD(1, R.string.very_bad),
    BAD(2, R.string.bad),
    FAIR(3, R.string.fair),
    GOOD(4, R.string.good),
    EXCELLENT(5, R.string.excellent);

    companion object {
        /**
         * Throws NoSuchElementException when stars is outside 1 to 5.
         */
        fun findByStars(stars: Int) = values().first { it.stars == stars }
    }
}
