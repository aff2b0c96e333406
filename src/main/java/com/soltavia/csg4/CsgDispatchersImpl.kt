/*
 * Backs CsgDispatchers with the standard kotlinx.coroutines dispatchers, and builds a new
 * single-thread dispatcher on demand.
 */
package com.soltavia.csg4

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

class CsgDispatchersImpl : CsgDispatchers {
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val io: CoroutineDispatcher = Dispatchers.IO
    override val default: CoroutineDispatcher = Dispatchers.Default

    /**
     * Each call makes a new executor and thread. The thread is a daemon, so it does not keep the
     * process alive.
     */
    override fun singleThread(name: String): CoroutineDispatcher =
        Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }.asCoroutineDispatcher()
}
