package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.ScrollPosition
import com.soltavia.csg4.modules.messaging.parameters.CsgMessagingScrollParameters

/**
 * Follows where the conversation list stands. The list shows the newest item at position 0, at its
 * bottom: there it keeps following new items (autoScroll); scrolled up, a new item lights the new
 * message indicator instead (scrollLocked), and reaching the oldest item loaded asks for more.
 */
class CsgMessagingScrollPresenter(private val conversationId: Long) {

    val parameters = CsgMessagingScrollParameters()

    var onScrolledToTop: () -> Unit = {}

    fun onScrollPositionChanged(position: ScrollPosition, itemCount: Int) {
        val atBottom = position.firstVisiblePosition <= 0
        if (parameters.autoScroll.value != atBottom) {
            parameters.autoScroll.value = atBottom
        }
        if (atBottom && parameters.scrollLocked.value == true) {
            parameters.scrollLocked.value = false
        }
        if (itemCount > 0 && position.lastVisiblePosition >= itemCount - 1) {
            onScrolledToTop()
        }
    }

    /** Items came in at [position]: at the bottom the list follows them. */
    fun onItemsInserted(position: Int) {
        if (position != 0) return
        if (parameters.autoScroll.value != false) {
            parameters.scrollRequest.value = CsgMessagingScrollRequest(0, true)
        } else {
            parameters.scrollLocked.value = true
        }
    }

    fun scrollToBottom() {
        parameters.scrollRequest.value = CsgMessagingScrollRequest(0, false)
    }
}
