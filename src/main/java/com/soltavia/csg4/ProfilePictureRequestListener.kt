/*
 * Glide request listener that shows the given text view when loading fails and hides it once an
 * image is ready, using INVISIBLE so it keeps its layout space.
 */
package com.soltavia.csg4

import android.view.View
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ProfilePictureRequestListener(private val textView: TextView) : RequestListener<Any> {


    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Any>?,
        isFirstResource: Boolean
    ): Boolean {
        textView.visibility = View.VISIBLE
        // True marks the failure as handled, so the target's failure handling is skipped.
        return true
    }

    override fun onResourceReady(
        resource: Any?,
        model: Any?,
        target: Target<Any>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        textView.visibility = View.INVISIBLE
        // False lets the target display the image normally.
        return false
    }
}
