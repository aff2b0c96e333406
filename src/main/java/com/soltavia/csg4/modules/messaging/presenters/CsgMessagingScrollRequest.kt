package com.soltavia.csg4.modules.messaging.presenters

/**
 * Asks the list to scroll to an adapter position, with or without the animation.
 */
data class CsgMessagingScrollRequest(
    val position: Int,
    val smooth: Boolean
)
