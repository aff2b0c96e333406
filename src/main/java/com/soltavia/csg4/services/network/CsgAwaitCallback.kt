package com.soltavia.csg4.services.network

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the suspended coroutine with the OkHttp result. If it was already cancelled, a late
 * failure is ignored and a late response is closed.
 */
class CsgAwaitCallback(private val continuation: CancellableContinuation<Response>) : Callback {
  override fun onFailure(call: Call, e: IOException) {
    if (continuation.isCancelled)
      return
    continuation.resumeWithException(e)
  }

  override fun onResponse(call: Call, response: Response) {
    if (continuation.isCancelled) {
      response.close()
      return
    }
    continuation.resume(response)
  }
}
