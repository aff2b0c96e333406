package com.soltavia.csg4.api.base

import androidx.transition.ViewGroupUtilsApi14
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * A request that sends the given body and includes the headers
 * required for authorization.
 *
 * @param method HTTP method (GET, POST, etc.)
 * @param url Request endpoint
 * @param authString Authorization header value
 * @param content Request body
 * @param requestTime Value of the Date header
 * @param contentType Value of the Content-Type header
 */
class CsgRequest(
    method: Int,
    url: String,
    private val authString: String,
    private val content: ByteArray,
    private val requestTime: String,
    private val contentType: String,
) : Request<String>(method, url, null) {
    // Listeners for response and error handling
    lateinit var responseCallback: Response.Listener<String>
    var errorCallback: Response.ErrorListener? = null

    init {
        // Responses are not cached; retries follow CsgRetryPolicy
        setShouldCache(false)
        setRetryPolicy(CsgRetryPolicy())
    }

    /**
     * Called when a successful response is parsed.
     */
    override fun deliverResponse(response: String) {
        // responseCallback is lateinit, so it must be set before the request is queued, or
        // delivery throws UninitializedPropertyAccessException.
        responseCallback.onResponse(response)
    }

    /**
     * Provides the request body in byte form.
     */
    override fun getBody(): ByteArray {
        // The same array is returned each time, so every retry sends identical bytes.
        return content
    }

    /**
     * Returns the appropriate MIME type.
     */
    override fun getBodyContentType(): String {
        // The contentType passed to the constructor is sent only through getHeaders.
        return "application/json" // Force to always be application/json
    }

    /**
     * Returns custom headers required for authorization.
     */
    override fun getHeaders(): MutableMap<String, String> {
        // A new map is built on each call, but Date always carries the requestTime fixed at
        // construction, including on retries.
        val header: MutableMap<String, String> = HashMap<String, String>()
        header["Content-Type"] = contentType
        header["Cache-Control"] = "no-cache"
        header["Date"] = requestTime
        header["Accept-Charset"] = "UTF-8"
        header["Accept-Encoding"] = "gzip"
        header["Authorization"] = authString
        return header
    }

    /**
     * Parses the network response into a string.
     * Detects the charset from the response headers, falls back to UTF-8.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        var output: String
        try {
            output = String(
                response.data,
                Charset.forName(ViewGroupUtilsApi14.a(response.headers)),
            )
        } catch (e: UnsupportedEncodingException) {
            output = String(response.data, Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            output = String(response.data, Charsets.UTF_8)
        }

        return Response.success(output, ViewGroupUtilsApi14.a(response))
    }

    /**
     * Forwards the error to the error callback and logs it.
     */
    override fun deliverError(error: VolleyError) {
        // errorCallback is optional; the message below is still built and passed on when it is
        // null.
        if (this.errorCallback != null) {
            this.errorCallback!!.onErrorResponse(error)
        }
        // Example: a ServerError with status 500 and no message gives "Error on request:
        // ServerError (500) "; a missing response leaves the parentheses empty.
        val errorMessage: String =
            String.format(
                "Error on request: %s (%s) %s",
                error.javaClass.simpleName,
                if (error.networkResponse == null) "" else error.networkResponse!!.statusCode,
                (if (error.message == null) "" else error.message)!!,
            )
        ViewGroupUtilsApi14.logDebug(this, errorMessage)
    }
}
