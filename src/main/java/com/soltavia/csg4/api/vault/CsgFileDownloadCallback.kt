/*
 * Writes an OkHttp response body into a file and reports the outcome by completing a
 * CompletableDeferred with a CsgVaultDownloadResult. A network failure, a 404 (EXPIRED) or any
 * other non-200 code completes without writing. A 200 body is copied in 2048-byte reads with
 * percent progress, then ends as OK, or as CANCELLED with the partial file deleted.
 */
package com.soltavia.csg4.api.vault

import okio.buffer
import androidx.transition.ViewGroupUtilsApi14
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.BufferedSource
import okio.sink

class CsgFileDownloadCallback(
    private val destinationFile: File,
    private val deferred: CompletableDeferred<CsgVaultDownloadResult>,
    private val progressCallback: (Long) -> Unit,
) : Callback {
    override fun onFailure(
        call: Call,
        e: IOException,
    ) {
        ViewGroupUtilsApi14.a(this, "Request failure", Exception(e))
        deferred.complete(CsgVaultDownloadResult.FAILED)
    }

    override fun onResponse(
        call: Call,
        response: Response,
    ) {
        // 404 means the file has expired; any other code but 200 is a failure
        if (response.code == 404) {
            response.close()
            deferred.complete(CsgVaultDownloadResult.EXPIRED)
            return
        } else if (response.code != 200) {
            response.close()
            deferred.complete(CsgVaultDownloadResult.FAILED)
            return
        }

        // Proceed with saving the file if the response is successful
        val output: FileOutputStream = FileOutputStream(destinationFile, false)
        // Reads go straight into the sink's buffer; emitCompleteSegments writes full segments out
        // as they fill, and close writes the rest.
        val buffer: BufferedSink = output.sink().buffer()
        var bytesRead: Long = 0
        try {
            val responseBody: ResponseBody? = response.body
            val source: BufferedSource = responseBody!!.source()
            var count: Long = source.read(buffer.buffer, 2048)

            while ((count != -1L) && !call.isCanceled()) {
                bytesRead += count
                buffer.emitCompleteSegments()
                if (response.body!!.contentLength() > 0) {
                    // Rounds up: 3000 of 10000 bytes gives 30, and 2049 of 10000 gives ceil(20.49)
                    // = 21.
                    val progress: Long = Math.ceil((bytesRead.toDouble() / response.body!!.contentLength().toDouble()) * 100).toLong()
                    progressCallback.invoke(progress)
                }
                count = source.read(buffer.buffer, 2048)
            }
            buffer.close()
        } catch (e: IOException) {
            // After a cancel, the IOException falls through to the CANCELLED branch; otherwise the
            // download fails early, and finally still closes both streams.
            if (!call.isCanceled()) {
                ViewGroupUtilsApi14.a(this, "Download failure", Exception(e))
                deferred.complete(CsgVaultDownloadResult.FAILED)
                return
            }
        } finally {
            response.close()
            output.close()
        }

        // Checked again because a cancel can end the loop without an exception.
        if (call.isCanceled()) {
            destinationFile.delete()
            deferred.complete(CsgVaultDownloadResult.CANCELLED)
        } else {
            deferred.complete(CsgVaultDownloadResult.OK)
        }
    }
}
