package com.soltavia.csg4

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The coroutine dispatchers the app runs its work on.
 */
interface CsgDispatchers {
    /** The UI thread. */
    val main: CoroutineDispatcher

    /** Blocking work: network, files, database. */
    val io: CoroutineDispatcher

    /** CPU-bound work. */
    val default: CoroutineDispatcher

    /** One thread of its own, named [name], so the work sent to it runs in order. */
    fun singleThread(name: String): CoroutineDispatcher
}
