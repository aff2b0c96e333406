/*
 * Resolves the app's storage folders and creates each one on first use. The Android Context comes
 * lazily from Koin, so Koin must be running before any method that reads it.
 */
package com.soltavia.csg4

import android.content.Context
import android.os.Environment
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File

object CsgPaths : KoinComponent {

    @JvmStatic
    fun getDownloadsDir(): File {
        // This folder lies under the shared external storage root, and mkdirs also creates any
        // missing parent folders.
        val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /** The app's private files folder, where a file shared into the app is copied. */
    fun internalStorageDirectory(): File = context.filesDir

    fun getAttachmentBufferDir(): File {
        // The private folders use mkdir, which creates only the last level, because filesDir and
        // cacheDir already exist.
        val dir = File(context.filesDir, "attachmentBuffer")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getAttachmentBufferFallbackDir(): File {
        val dir = File(context.filesDir, "attachmentBuffer")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getCachedAttachmentsDir(): File {
        val dir = File(context.cacheDir, "attachments")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getAttachmentsDir(): File {
        val dir = File(context.filesDir, "attachments")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getCallsDir(): File {
        val dir = File(context.filesDir, "calls")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getExportedDir(): File? {
        // getExternalFilesDir gives null when shared storage is not available, and that null is
        // returned to the caller.
        val dir = context.getExternalFilesDir("exported")
        dir ?: return null
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    val context: Context by inject()
}
