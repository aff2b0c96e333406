/*
 * Holds the display details shown for a call peer. The background colour is read from resources
 * through a Context that Koin injects.
 */
package com.soltavia.csg4.services.call

import android.content.Context
import android.graphics.drawable.Drawable
import com.cellcrypt.voicecypherultra.R
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A default implementation of CsgSecurityInfo.
 */
internal class CsgDefaultSecurityInfo(val peerId: String?) : CsgSecurityInfo, KoinComponent {

    private val context: Context by inject()

    var displayName: String? = null

    var subtitle: String? = null

    var avatar: Drawable? = null

    var background: Drawable? = null

    /**
     * This is read during construction, so Koin must already provide a Context before any instance
     * is created.
     */
    val backgroundColor: Int = context.resources.getColor(R.color.call_background_color, null)
}
