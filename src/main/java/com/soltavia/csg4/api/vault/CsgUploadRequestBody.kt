/*
 * Streams a byte array as an OkHttp request body and reports upload progress as whole percentages.
 * writeTo copies the content to the sink in reads of up to 2048 bytes. After each read it calls
 * the callback with the upload id, but only when the rounded-up percentage has changed and
 * cancelled is not set.
 */
package com.soltavia.csg4.api.vault

import java.io.ByteArrayInputStream
import kotlin.math.ceil
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

class CsgUploadRequestBody(
    private val content: ByteArray,
    private val uploadId: Long,
    private val updateProgressCallback: (Long, Long) -> Unit
): RequestBody(), CsgActiveRequestBody {

    private var lastProgress: Long = 0L
    private var cancelled = false

    init {
        assert(content.isNotEmpty())
    }

    override fun contentLength(): Long {
        return content.size.toLong()
    }

    override fun contentType(): MediaType? {
        return "application/json".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        ByteArrayInputStream(content).source().use { input ->
            val buffer = Buffer()
            val bufferSize = 2048L

            var progress = 0L
            var read = input.read(buffer, bufferSize)
            while(read != -1L){
                sink.write(buffer, read)
                progress += read
                if(!cancelled){
                    // Rounds up, so 2048 of 5000 bytes gives 40.96, reported as 41, and the final
                    // chunk gives 100 unless the upload was cancelled.
                    val calculatedProgress = ceil(progress.toDouble() / content.size * 100).toLong()
                    if(calculatedProgress != lastProgress){
                        lastProgress = calculatedProgress
                        updateProgressCallback(uploadId, calculatedProgress)
                    }
                }
                read = input.read(buffer, bufferSize)
            }
        }
    }
}
