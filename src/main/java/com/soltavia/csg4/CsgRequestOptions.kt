package com.soltavia.csg4

import android.view.View
import androidx.core.content.ContextCompat
import com.bumptech.glide.RequestBuilder
import com.cellcrypt.voicecypherultra.R

/** An image's defaults in its view: the placeholder shows until it loads, and stays when it can't. */
fun <T> RequestBuilder<T>.defaultOptions(view: View): RequestBuilder<T> =
    ContextCompat.getDrawable(view.context, R.drawable.thumbnail_placeholder).let { placeholder(it).error(it) }
