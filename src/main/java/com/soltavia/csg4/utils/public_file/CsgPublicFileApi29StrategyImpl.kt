/*
 * Creates a public file through MediaStore for API 29 and later, where a shared file is a row in a
 * media collection rather than a raw path. createFile checks the name, refuses a display name
 * already present in the target collection, then inserts a row with name, MIME type and relative
 * path and keeps the returned content URI. openOutputStream writes through that URI and delete
 * removes its row, so both depend on createFile having run.
 */
package com.soltavia.csg4.utils.public_file

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore

import com.soltavia.csg4.utils.CsgFileUtils
import com.soltavia.csg4.utils.public_file.CsgPublicFileStrategy.PublicDirectory
import com.prireto.sc3.MainApplication

import java.io.OutputStream

class CsgPublicFileApi29StrategyImpl(private val directory: PublicDirectory, private val fileName: String, private val mimeType: String) : CsgPublicFileStrategy {
    
    /**
     * Null until insert succeeds, so delete does nothing and openOutputStream throws before that.
     */
    private var createdUri: Uri? = null
    private val context = MainApplication.appContext

    override fun delete() {
        createdUri?.let { context.contentResolver.delete(it, null, null) }
    }

    override fun openOutputStream(): OutputStream {
        return CsgFileUtils.fileOperations.openOutputStream(createdUri ?: throw Exception("You must call createFile first"))
    }

    override fun createFile(): Uri {
        if (fileName.contains("/") || fileName.contains("\\")) {
            throw CsgPublicFileStrategy.CsgInvalidFileNameException()
        }

        // Matches on display name only, across the whole collection and not just the target
        // folder, and !! throws if the resolver returns no cursor.
        val cursor = context.contentResolver.query(
            getContentUri(),
            arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME),
            "${MediaStore.Files.FileColumns.DISPLAY_NAME} = ?",
            arrayOf(fileName), null
        )!!

        // use closes the cursor as soon as the count has been read.
        if (cursor.use { it.count > 0 }) {
            throw CsgPublicFileStrategy.CsgFileAlreadyExistsException()
        }

        val contentValues = ContentValues()
        contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType)
        // RELATIVE_PATH places the item, for example DOWNLOADS puts it straight in the top-level
        // Download folder.
        contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, directory.relativePath)

        // insert returns null when the provider rejects the values, and the code turns that into
        // an exception.
        createdUri = context.contentResolver.insert(getContentUri(), contentValues) ?: throw Exception("URI returned by contentResolver.insert is null - remove all log filters to see log printed by ContentResolver")
        return createdUri!!
    }

    /**
     * Anything other than images or videos, which here can only be DOWNLOADS, maps to the
     * Downloads collection.
     */
    fun getContentUri() = when (directory) {
        PublicDirectory.IMAGES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        PublicDirectory.VIDEOS -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
    }
}
