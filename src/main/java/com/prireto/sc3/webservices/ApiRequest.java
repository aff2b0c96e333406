/*
 * A Volley request that sends a JSON body, receives a String and carries signed headers. The
 * constructor fixes a UTC timestamp and the path to sign, and getHeaders reuses both, so the Date
 * header and the Authorization value are built from the same inputs on every call. Static helpers
 * build request URLs with a query string or a nonce, or strip the query off. Replies that fail the
 * JSON check are sent through deliverError, so both outcomes reach the listeners given to the
 * constructor.
 */
package com.prireto.sc3.webservices;

import androidx.transition.ViewGroupUtilsApi14;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.prireto.sc3.utils.ApiVersion;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.text.util.StringUtils;

public class ApiRequest extends Request {

    public String requestBody = null;
    public String path = null;
    public String date = null;
    public APIType apiType = null;
    public Response.Listener<String> responseListener = null;
    public Response.ErrorListener errorListener = null;

    /**
     * Signed in place of path only for ATTACHMENT requests that use GET; set by the last
     * constructor and null otherwise.
     */
    public String attachmentPath;
    public String userUid;

    public enum APIType {
        USER, CONTACT, MESSAGING, ATTACHMENT
    }

    public ApiRequest(
            int method,
            URL url,
            URL pathUrl,
            String requestBody,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            APIType apiType) {
        // Volley's DefaultRetryPolicy here starts at a 2000 ms timeout, allows two retries and
        // uses backoff multiplier 1, so the timeout doubles on each retry: 2000, then 4000, then
        // 8000 ms.
        this(method, url, pathUrl, requestBody, listener, errorListener, apiType, new DefaultRetryPolicy(2000, 2, 1));
    }

    public static URL stripQueryParams(URL url) {
        String urlString = url.toString();

        // Strips only when the API version is supported and a '?' is present, so a URL ending in
        // /api?rnd=7 becomes one ending in /api. A URL without '?' comes back as the same object.
        if (
                ApiVersion.isSupported() &&
                        urlString != null &&
                        !urlString.trim().isEmpty() &&
                        urlString.contains("?")
                ) {

            try {
                urlString = urlString.substring(0, urlString.indexOf("?"));
                url = new URL(urlString);
            }
            catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        return url;
    }

    public static URL buildUrlWithParams(String base, Map<String, String> nameValuePairs) {
        String params = NetworkFunctions.buildQueryString(nameValuePairs);
        try {
            // The '?' is added whatever buildQueryString returns, and a malformed result becomes a
            // RuntimeException naming the full URL.
            return new URL(base + "?" + params);
        }
        catch (MalformedURLException e) {
            throw new RuntimeException("malformed url: " + base + "?" + params);
        }
    }

    public static URL createUrlWithNonce(String base) {
        try {
            // The rnd nonce parameter is added only when the API version is supported; otherwise
            // the base is used unchanged.
            if (ApiVersion.isSupported()) {
                return new URL(base + "?rnd=" + NetworkFunctions.generateNonce());
            }
            return new URL(base);
        }
        catch (MalformedURLException e) {
            throw new RuntimeException(StringUtils.concatStrings("malformed url: ", base));
        }
    }

    public ApiRequest(
            int method,
            URL url,
            URL pathUrl,
            String requestBody,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            APIType apiType,
            RetryPolicy retryPolicy) {

        super(method, url.toString(), errorListener);

        this.responseListener = listener;
        this.errorListener = errorListener;
        this.requestBody = requestBody;

        // getFile includes any query, and substring(1) drops the leading slash, so /v1/users?id=3
        // gives v1/users?id=3; an empty file part would throw here.
        path = pathUrl.getFile().substring(1);

        NetworkFunctions.lastOperation = "NetworkFunctions.getRequestTime()";
        Calendar timeNow = Calendar.getInstance();
        String datePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The timestamp is taken once, at construction, formatted in UTC to the second with a
        // literal T and Z; Locale.US keeps the digits ASCII, and retries reuse the same value.
        date = dateFormatter.format(timeNow.getTime());

        this.apiType = apiType;
        // Caching is off, so each submission goes to the server.
        setShouldCache(false);
        setRetryPolicy(retryPolicy);
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        String paramsEncoding = "utf-8";
        // A null body yields null bytes, which Volley treats as having no body.
        String request = ((requestBody == null) ? null : requestBody);
        try {
            return (request == null) ? null : request.getBytes(paramsEncoding);
        }
        catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",new Object[] { request, paramsEncoding });
            // Encoding failure is reported as AuthFailureError because that is the only checked
            // exception getBody may throw.
            throw new AuthFailureError(uee.getMessage());
        }
    }

    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("Date", date);

        headers.put("Accept-Charset", "UTF-8");
        headers.put("Accept-Encoding", "gzip");

        String methodAsString;

        // GET has method code 0 in Volley, so only ATTACHMENT GETs sign attachmentPath; all other
        // requests sign path.
        String pathForSigning = (apiType == ApiRequest.APIType.ATTACHMENT && getMethod() == 0)
                                ? attachmentPath : path;

        switch (getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                methodAsString = "DEPRECATED_GET_OR_POST";
                break;
            case Request.Method.POST:
                methodAsString = "POST";
                break;
            case Request.Method.GET:
                methodAsString = "GET";
                break;
            case Request.Method.PUT:
                methodAsString = "PUT";
                break;
            case Request.Method.DELETE:
                methodAsString = "DELETE";
                break;
            case Request.Method.HEAD:
                methodAsString = "HEAD";
                break;
            case Request.Method.OPTIONS:
                methodAsString = "OPTIONS";
                break;
            case Request.Method.TRACE:
                methodAsString = "TRACE";
                break;
            case Request.Method.PATCH:
                methodAsString = "PATCH";
                break;
            // Unknown method codes are signed as GET.
            default:
                methodAsString = "GET";
                break;
        }

        // Built from the method name, the chosen path, the same date placed in the Date header
        // above, the API type and the raw body, so all of these must be final before the headers
        // are read.
        String authString = NetworkFunctions.generateAuthorizationString(
                methodAsString,
                pathForSigning,
                date,
                apiType,
                requestBody
        );
        headers.put("Authorization", authString);

        return headers;
    }

    @Override
    public void deliverResponse(Object response) {
        // Responses failing isValidJsonResponse are delivered to the error listener.
        if (!NetworkFunctions.isValidJsonResponse((String) response)) {
            deliverError(new VolleyError("Invalid JSON response"));
        }
        else if (responseListener != null) {

            // With no response listener, a valid reply is dropped.
            responseListener.onResponse((String) response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // With no error listener, errors, including the invalid JSON case from deliverResponse,
        // are dropped.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String utf8String;

        try {
            byte[] data = response.data;
            String charset = ViewGroupUtilsApi14.a(response.headers);
            utf8String = new String(data, charset);
        }
        catch (UnsupportedEncodingException e) {
            // Decoding falls back to the platform default charset when the named charset is not
            // supported.
            utf8String = new String(response.data);
        }

        Cache.Entry entry = ViewGroupUtilsApi14.a(response);
        return Response.success(utf8String, entry);
    }

    public ApiRequest(
            int method,
            URL url,
            URL pathUrl,
            String requestBody,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            APIType apiType,
            String attachmentPath
    ) {

        this(
                method,
                url,
                pathUrl,
                requestBody,
                listener,
                errorListener,
                apiType,
                new DefaultRetryPolicy(2000, 2, 1)
        );

        // Assigned after delegation because this() must come first; this constructor uses the same
        // default retry policy as the first one.
        this.attachmentPath = attachmentPath;
    }
}
