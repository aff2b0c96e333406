/*
 * Asks Android for runtime permissions from MainApplication.currentActivity and matches the later
 * answer to its caller by request code. The callback form stores the consumer in pending under a
 * fresh code before asking; the activity must pass the answer to handlePermissionResult, which
 * takes the consumer out and calls it. The suspending form wraps the callback form.
 */
package com.soltavia.csg4.services.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.prireto.sc3.MainApplication
import com.prireto.sc3.commons.Consumer
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class CsgPermissionsServiceImpl(private val context: Context) : CsgPermissionsService {

    private val pending = HashMap<Int, Consumer<Boolean>>()
    private var nextRequestCode = REQUEST_CODE_BASE

    override fun checkPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    override suspend fun requestPermissions(permissions: Array<String>): Boolean =
        suspendCancellableCoroutine { continuation ->
            requestPermissions(Consumer { granted -> continuation.resume(granted) }, *permissions)
        }

    override fun requestPermissions(consumer: Consumer<Boolean>, vararg permissions: String) {
        val activity = MainApplication.currentActivity
        // When every permission is granted already (an empty list counts), the answer is true at
        // once, without asking.
        if (permissions.all { checkPermission(it) }) {
            consumer.accept(true)
        } else if (activity == null) {
            consumer.accept(false)
        } else {
            // The code and the consumer are set under one lock before the dialog shows, so the
            // answer finds its entry.
            val requestCode = synchronized(pending) {
                val code = nextRequestCode++
                pending[code] = consumer
                code
            }
            activity.runOnUiThread { ActivityCompat.requestPermissions(activity, permissions, requestCode) }
        }
    }

    override fun handlePermissionResult(requestCode: Int, results: IntArray) {
        val consumer = synchronized(pending) { pending.remove(requestCode) } ?: return
        // No results counts as denied; results of [GRANTED, DENIED] give false.
        consumer.accept(results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED })
    }

    companion object {
        private const val REQUEST_CODE_BASE = 4000
    }
}
