/*
 * Sets out how a file is made in shared storage: the target directories, the two failures
 * createFile signals, and the create, write and delete steps, where createFile has to come before
 * openOutputStream and delete.
 */
package com.soltavia.csg4.utils.public_file

import android.net.Uri
import android.os.Environment

import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.MainApplication

import java.io.OutputStream

interface CsgPublicFileStrategy {

    /**
     * The paths are built when the enum is first used, so the application context must be set by
     * then; images and videos get an app-named subfolder and downloads do not.
     */
    enum class PublicDirectory(val relativePath: String)  {
        IMAGES(Environment.DIRECTORY_PICTURES + "/${MainApplication.appContext.getString(R.string.app_name)}"),
        VIDEOS(Environment.DIRECTORY_MOVIES + "/${MainApplication.appContext.getString(R.string.app_name)}"),
        DOWNLOADS(Environment.DIRECTORY_DOWNLOADS)
    }

    class CsgInvalidFileNameException : Exception()
    class CsgFileAlreadyExistsException : Exception()

    /**
     * This method can throw following exceptions:
     * * CsgInvalidFileNameException
     * * CsgFileAlreadyExistsException
     */
    fun createFile(): Uri?

    fun delete()

    fun openOutputStream(): OutputStream
}
