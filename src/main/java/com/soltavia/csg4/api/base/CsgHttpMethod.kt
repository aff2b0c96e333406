package com.soltavia.csg4.api.base

import com.android.volley.Request

/**
 * The methods of the app's direct calls (CsgApiPoster, CsgVaultClient), with Volley's code for each.
 */
enum class CsgHttpMethod(val volleyMethod: Int) {
    POST(Request.Method.POST),
    PUT(Request.Method.PUT)
}
