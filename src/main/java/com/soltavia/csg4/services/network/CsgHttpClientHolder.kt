package com.soltavia.csg4.services.network

import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import okhttp3.OkHttpClient

/**
 * The app's HTTP clients: the Volley queue of its signed API requests, a second queue for the
 * direct calls (CsgApiPoster, the vault's slot requests), and the OkHttp clients of vault uploads
 * (primary) and downloads (secondary). The app's requests are not cached.
 */
class CsgHttpClientHolder {
    val requestQueue = newQueue()
    val secondaryFilter = newQueue()
    val primaryClient = OkHttpClient()
    val secondaryClient = OkHttpClient()

    private fun newQueue() = RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }
}
