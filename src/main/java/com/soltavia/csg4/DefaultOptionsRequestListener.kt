/*
 * Glide request listener that, when an image load fails, shows a snackbar-style message on the
 * given view with a string from the application context; successful loads pass through untouched.
 */
package com.soltavia.csg4

import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.ArchiverUtils

class DefaultOptionsRequestListener(private val view: View): RequestListener<Any> {


    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Any>?,
        isFirstResource: Boolean
    ): Boolean {

        ArchiverUtils.showMessage(
            view,
            MainApplication.appContext.getString(R.string.unable_display_image)
        )


        // Returning true marks the failure as handled, so Glide does not call the target's own
        // failure handling.
        return true
    }

    override fun onResourceReady(
        resource: Any?,
        model: Any?,
        target: Target<Any>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean = false
}
