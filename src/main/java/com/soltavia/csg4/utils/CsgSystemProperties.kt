/*
 * Reads build-configuration and device flags on every access, using a Context that Koin resolves
 * on first use.
 */
package com.soltavia.csg4.utils

import android.content.Context
import android.hardware.Camera
import com.cellcrypt.voicecypherultra.R
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSystemProperties : KoinComponent {
    private val contextInject = inject<Context>()
    
    private val context
        get() = contextInject.value

    /**
     * Inverts the disable_external_content boolean resource, so true means external content is
     * allowed.
     */
    val isExternalContentEnabled: Boolean
        get() = !context.resources.getBoolean(R.bool.disable_external_content)

    val hasCamera: Boolean
        get() = Camera.getNumberOfCameras() > 0
}
