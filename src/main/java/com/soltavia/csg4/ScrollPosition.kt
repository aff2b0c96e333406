package com.soltavia.csg4

/**
 * Immutable snapshot of a scroll position.
 */
data class ScrollPosition(
    val firstVisiblePosition: Int,
    val firstVisibleItemBottomOffset: Int,
    val lastVisiblePosition: Int
)
