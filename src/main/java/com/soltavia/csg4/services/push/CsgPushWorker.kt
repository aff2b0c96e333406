/*
 * Runs on a WorkManager background thread and, once registration is complete, makes sure app
 * services are initialised, starts the connection controller and hands this worker's parameters to
 * the push service. The coroutine work is blocked on, so the worker finishes only after push
 * handling returns. Both injected services are cast to their concrete implementation classes, so
 * the Koin bindings must supply those classes or the casts throw.
 */
package com.soltavia.csg4.services.push

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgApplicationUtils

import kotlinx.coroutines.runBlocking

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgPushWorker(context: Context, val params: WorkerParameters) : Worker(context, params), KoinComponent {

    /**
     * The delegates are lazy, so each dependency is looked up from Koin on first use inside
     * doWork, not when the worker is constructed.
     */
    private val dispatchers by inject<CsgDispatchers>()
    private val pushService by inject<CsgPushService>()
    private val connectionController by inject<CsgConnectionController>()

    override fun doWork(): Result {
        // runBlocking keeps doWork synchronous, as Worker requires, while the suspend-capable work
        // runs on the IO dispatcher.
        runBlocking(dispatchers.io) {
            if (GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)) {
                // Setup runs only when the provider is not yet initialised, so the connection and
                // push services below find their dependencies ready.
                if (!CsgProvider.isInitialized) {
                    CsgApplicationUtils.initialize()
                }
                // The user chose to stay offline: don't reconnect for a push
                if (PrivateStorage.getBoolean(PrivateKey.OFFLINE_BY_USER)) {
                    // This leaves only the runBlocking lambda, so doWork still goes on to report
                    // success.
                    return@runBlocking
                }
                (connectionController as ConnectionControllerImpl).start()
                (pushService as CsgPushServiceImpl).handleReceivedPush(params)
            }
        }
        // Success is reported for every normal path, including unregistered and user-offline
        // cases; an exception thrown inside the block propagates out of doWork instead.
        return Result.success()
    }
}
