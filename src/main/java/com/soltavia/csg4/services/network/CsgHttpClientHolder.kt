package com.soltavia.csg4.services.network

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import okhttp3.OkHttpClient

/**
 * The app's HTTP clients: the Volley queue of its signed API requests, a second queue for the
 * direct calls (CsgApiPoster, the vault's slot requests), and the OkHttp clients of vault uploads
 * (primary) and downloads (secondary).
 */
class CsgHttpClientHolder(context: Context) {
    val requestQueue: RequestQueue = Volley.newRequestQueue(context)
    val secondaryFilter: RequestQueue = Volley.newRequestQueue(context)
    val primaryClient = OkHttpClient()
    val secondaryClient = OkHttpClient()
}
