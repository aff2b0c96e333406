package com.soltavia.csg4.api.vault

import androidx.lifecycle.MutableLiveData
import com.prireto.sc3.webservices.ApiRequest
import com.soltavia.csg4.api.base.CsgApiPoster
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.services.network.CsgAwaitCallback
import com.soltavia.csg4.services.network.CsgConnectionException
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

/**
 * The file vault: slot requests through signed calls; attachment uploads and downloads through
 * OkHttp, each with its progress and cancellable by attachment id.
 */
class CsgVaultClient(private val httpClientHolder: CsgHttpClientHolder) {

    /** The running transfers of one kind, by attachment id. */
    class Tasks {
        private val calls = ConcurrentHashMap<Long, Call>()

        fun add(id: Long, call: Call) {
            calls[id] = call
        }

        fun remove(id: Long) {
            calls.remove(id)
        }

        fun cancelTask(id: Long) {
            calls.remove(id)?.cancel()
        }
    }

    class Manager {
        val tasks = Tasks()
    }

    val uploadManager = Manager()
    val downloadManager = Manager()

    /** Each transfer's progress in percent, shared with the attachment's view. */
    val progressLiveData: MutableMap<Long, MutableLiveData<Long>> = ConcurrentHashMap()

    /**
     * Sends content to url, signed; the reply's body. Throws CsgConnectionException when the vault
     * can't be reached.
     */
    suspend fun request(method: CsgHttpMethod, url: String?, content: ByteArray): String =
        CsgApiPoster.send(method, URL(url), content, ApiRequest.APIType.ATTACHMENT)

    /** PUTs an attachment's encrypted bytes to its slot's uri; true when the vault took them. */
    suspend fun upload(id: Long, uri: String?, content: ByteArray): Boolean {
        val body = CsgUploadRequestBody(content, id) { uploadId, progress -> progressLiveData[uploadId]?.postValue(progress) }
        val call = httpClientHolder.primaryClient.newCall(Request.Builder().url(uri!!).put(body).build())
        uploadManager.tasks.add(id, call)
        try {
            return suspendCancellableCoroutine<Response> { call.enqueue(CsgAwaitCallback(it)) }.use { it.isSuccessful }
        } catch (e: IOException) {
            throw CsgConnectionException("Upload of $id failed", e)
        } finally {
            uploadManager.tasks.remove(id)
        }
    }

    /** GETs a file from the vault into destination. */
    suspend fun download(id: Long, url: String, destination: File): CsgVaultDownloadResult {
        val result = CompletableDeferred<CsgVaultDownloadResult>()
        val call = httpClientHolder.secondaryClient.newCall(Request.Builder().url(url).build())
        downloadManager.tasks.add(id, call)
        call.enqueue(CsgFileDownloadCallback(destination, result) { progressLiveData[id]?.postValue(it) })
        return result.await().also { downloadManager.tasks.remove(id) }
    }
}
