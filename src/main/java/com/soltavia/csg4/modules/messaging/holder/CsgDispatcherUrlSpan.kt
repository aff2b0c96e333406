package com.soltavia.csg4.modules.messaging.holder

import android.text.style.URLSpan
import android.view.View

/**
 * Routes link clicks to a listener. Clicks do nothing until one is set.
 */
class CsgDispatcherUrlSpan(webLink: String) : URLSpan(webLink) {

    /**
     * The function triggered when
     * a user clicks on a hyperlink
     * in a message.
     */
    private var linkClickListener: (String) -> Unit = {}

    /**
     * The function used to set the [linkClickListener]
     */
    fun setLinkClickListener(listener: (String) -> Unit) {
        this.linkClickListener = listener
    }

    /**
     * Overriding the onClick function
     * for the click listener.
     */
    override fun onClick(widget: View) {
        // Super is not called, so URLSpan's default link opening never runs.
        linkClickListener(url)
    }
}
