/*
 * Static entry points that forward file-name lookup and enable switching to a CsgFileOperations
 * instance that Koin resolves lazily on first use.
 */
package com.soltavia.csg4.utils

import android.net.Uri
import com.soltavia.csg4.services.attachment.CsgFileOperations
import org.koin.core.KoinComponent
import org.koin.core.inject

object CsgFileUtils : KoinComponent {
    /**
     * Koin resolves this only when fileOperations is first read, so Koin must be started before
     * either method is called.
     */
    private val fileOperationsLazy = inject<CsgFileOperations>()
    val fileOperations: CsgFileOperations
        get() = fileOperationsLazy.value

    @JvmStatic
    fun getFileName(uri: Uri): String {
        return fileOperations.getAttachmentDisplayName(uri)
    }
    
    fun setEnabled(isEnabled : Boolean) {
        fileOperations.setEnabled(isEnabled)
    }
}
