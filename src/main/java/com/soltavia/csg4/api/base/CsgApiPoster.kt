package com.soltavia.csg4.api.base

import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.prireto.sc3.webservices.ApiRequest
import com.prireto.sc3.webservices.NetworkFunctions
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.network.CsgConnectionException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred

/**
 * Signed calls made outside the request classes (push registration, the backup's alias check, the
 * vault's slots), each one CsgRequest on the second Volley queue, awaited.
 */
object CsgApiPoster {

    /**
     * Sends content to url with the given query parameters; the reply's body, or null when the call
     * failed.
     */
    suspend fun executeRequest(method: CsgHttpMethod, url: String, params: Map<String, String>, content: String): String? =
        try {
            send(method, ApiRequest.buildUrlWithParams(url, params), content.toByteArray(), ApiRequest.APIType.CONTACT)
        } catch (e: CsgConnectionException) {
            null
        } catch (e: RequestFailedException) {
            null
        }

    /**
     * Signs as ApiRequest does (the full address is signed, the one without query is called) and
     * sends. Throws CsgConnectionException when the server can't be reached, RequestFailedException
     * when it refuses.
     */
    suspend fun send(method: CsgHttpMethod, url: URL, content: ByteArray, type: ApiRequest.APIType): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val date = format.format(Date())
        val auth = NetworkFunctions.generateAuthorizationString(method.name, url.file.substring(1), date, type, String(content))
        val reply = CompletableDeferred<String>()
        val request = CsgRequest(method.volleyMethod, ApiRequest.stripQueryParams(url).toString(), auth, content, date, "application/json")
        request.responseCallback = Response.Listener { reply.complete(it) }
        request.errorCallback = Response.ErrorListener {
            reply.completeExceptionally(
                if (it is NoConnectionError || it is TimeoutError) CsgConnectionException("No connection to $url", it)
                else RequestFailedException("Request to $url failed: ${it.networkResponse?.statusCode}")
            )
        }
        CsgProvider.httpClientHolder.secondaryFilter.add(request)
        return reply.await()
    }
}
