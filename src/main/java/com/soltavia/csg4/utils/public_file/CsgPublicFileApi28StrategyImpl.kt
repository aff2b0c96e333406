/*
 * Creates a publicly visible file through plain file-system paths, for devices below API 29.
 * createFile must run first: it picks the folder, refuses names holding a path separator or naming
 * an existing file, creates an empty file, asks the media scanner to index it and stores it in
 * createdFile. openOutputStream and delete then work on that stored file.
 */
package com.soltavia.csg4.utils.public_file

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment

import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.utils.CsgFileUtils
import com.soltavia.csg4.utils.public_file.CsgPublicFileStrategy.PublicDirectory
import com.prireto.sc3.MainApplication

import java.io.File
import java.io.OutputStream

class CsgPublicFileApi28StrategyImpl(private val directory: PublicDirectory, private val fileName: String, private val mimeType: String) : CsgPublicFileStrategy {
    
    /**
     * Null until createFile has run, so delete does nothing and openOutputStream throws before
     * that.
     */
    private var createdFile: File? = null
    private val context = MainApplication.appContext

    override fun delete() {
        createdFile?.delete()
    }

    override fun openOutputStream(): OutputStream {
        return CsgFileUtils.fileOperations.openOutputStream(createdFile?.let { Uri.fromFile(it) } ?: throw Exception("You must call createFile first"))
    }

    override fun createFile(): Uri {
        // Images and videos go under the public Pictures or Movies folder, which mkdirs creates
        // when missing, and downloads go to the downloads directory from CsgPaths.
        val dir = when (directory) {
            PublicDirectory.IMAGES, PublicDirectory.VIDEOS -> {
                // relativePath already ends in the app's folder.
                val mediaDir = Environment.getExternalStoragePublicDirectory(directory.relativePath)
                mediaDir.mkdirs()
                mediaDir.path
            }
            else -> CsgPaths.getDownloadsDir().path
        }

        createdFile = File(dir, fileName)

        if (fileName.contains("/") || fileName.contains("\\")) {
            throw CsgPublicFileStrategy.CsgInvalidFileNameException()
        }

        // An existing file is rejected, not overwritten, so a second createFile on the same
        // instance throws because the first one made the file.
        if (createdFile!!.exists()) {
            throw CsgPublicFileStrategy.CsgFileAlreadyExistsException()
        } else {
            createdFile!!.createNewFile()
        }

        // Scanning with the given MIME type makes the file show up in media apps, and the null
        // callback means the code doesn't wait for the scan to finish.
        MediaScannerConnection.scanFile(context, arrayOf(createdFile.toString()), arrayOf(mimeType), null)
        return Uri.fromFile(createdFile!!)
    }
}
