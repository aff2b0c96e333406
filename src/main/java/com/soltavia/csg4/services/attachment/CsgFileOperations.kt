package com.soltavia.csg4.services.attachment

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.utils.CsgMediaUtils
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * The files behind attachments: names, types and copies of what a content uri points to, and the
 * decrypted copies kept while a viewer shows them.
 */
class CsgFileOperations(private val context: Context) {

    /** True while a viewer shows a decrypted copy, which deleteTemporaryFiles(false) then keeps. */
    private var enabled = false

    fun exists(path: String?): Boolean = path != null && File(path).exists()

    /** The name the uri's owner shows for it (its last path segment for a file), or "". */
    fun getAttachmentDisplayName(uri: Uri): String {
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        }
        return uri.lastPathSegment ?: ""
    }

    /** A name no other file of the app has: the prefix and a random UUID. */
    fun getSafeMediaFileName(prefix: String): String = "${prefix}_${UUID.randomUUID()}"

    /** Copies what the uri points to into directory under fileName. */
    fun copyFileFromContentUri(uri: Uri, directory: File, fileName: String): File {
        val file = File(directory, fileName)
        openInputStream(uri).use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /** The uri's type as its owner gives it, else as its name's extension gives it. */
    fun getMimeType(uri: Uri): String =
        context.contentResolver.getType(uri) ?: CsgMediaUtils.getMimeType(getAttachmentDisplayName(uri))

    fun openInputStream(uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Cannot open $uri")

    fun openOutputStream(uri: Uri): OutputStream =
        context.contentResolver.openOutputStream(uri) ?: throw IllegalArgumentException("Cannot write $uri")

    /** The app opens its own backups (.scm) itself; any other file goes to another app. */
    fun canOpen(uri: Uri): Boolean = getAttachmentDisplayName(uri).endsWith(".scm")

    fun setEnabled(isEnabled: Boolean) {
        enabled = isEnabled
    }

    /** Deletes the decrypted copies, unless a viewer still shows one and force is false. */
    fun deleteTemporaryFiles(force: Boolean) {
        if (force || !enabled) {
            CsgPaths.getCachedAttachmentsDir().listFiles()?.forEach { it.delete() }
        }
    }
}
