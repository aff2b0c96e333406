/*
 * Shows text whose web URLs become clickable spans that pass the tapped URL to linkClickListener.
 * Every setText call runs URL detection on a spannable copy of the text. It then swaps each
 * detected span for one built by createUrlSpan. The movement method set at construction lets those
 * spans receive taps.
 */
package com.soltavia.csg4.utils.view

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.soltavia.csg4.modules.messaging.holder.CsgDispatcherUrlSpan

class CsgLinkfiedTextView(context: Context, attrs: AttributeSet): AppCompatTextView(context, attrs) {

    /**
     * No-op until set. The span callback reads this property at click time, so a listener set
     * after setText still gets clicks on links already shown.
     */
    var linkClickListener: (String) -> Unit = { }

    init {
        movementMethod = LinkMovementMethod.getInstance()
    }

    fun setOnLinkClickListener(listener: (String) -> Unit) {
        linkClickListener = listener
    }

    override fun setText(chars: CharSequence?, type: TextView.BufferType?) {
        val spannable = SpannableString(chars)
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)

        spans.forEach {
            val start = spannable.getSpanStart(it)
            val end = spannable.getSpanEnd(it)
            val url = it.url
            spannable.removeSpan(it)

            // Replace the default URLSpan so that clicks are routed to the link click listener
            spannable.setSpan(createUrlSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        super.setText(spannable, type)
    }

    private fun createUrlSpan(url: String): URLSpan = CsgDispatcherUrlSpan(url).also {
        it.setLinkClickListener { url -> linkClickListener(url) }
    }
}
