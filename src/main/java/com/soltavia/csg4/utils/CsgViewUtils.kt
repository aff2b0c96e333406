package com.soltavia.csg4.utils

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.soltavia.csg4.defaultOptions

/**
 * View utils class containing common used methods for View manipulation.
 */
object CsgViewUtils {

    /**
     * Method used to load image using Glide.
     * If the image resource cannot be loaded, then load the first letter into image preview.
     */
    @JvmStatic
    fun loadImage(
        view: View,
        uri: String?,
        previewImage: ByteArray?,
        picture: ImageView,
        letter: TextView
    ) {
        // Glide.with(view) ties the load to the lifecycle of the view's host, so it is cancelled
        // when that host is destroyed. Calling into(picture) replaces any earlier request on that
        // ImageView.
        ViewGroupUtilsApi14
            .a(ViewGroupUtilsApi14.a(Glide.with(view), uri, previewImage), letter)
            .into(picture)
    }

    /**
     * Method used to load image using Glide.
     * If the image resource cannot be loaded, then use the default image resource to be loaded into {@code ImageView}
     */
    @JvmStatic
    fun loadImage(
        view: View,
        uri: String?,
        previewImage: ByteArray?,
        picture: ImageView
    ) {
        // Same request as above but with no letter fallback; defaultOptions(view) is applied
        // before into so it affects this load.
        ViewGroupUtilsApi14
            .a(Glide.with(view), uri, previewImage)
            .defaultOptions(view)
            .into(picture)
    }
}
