/*
 * Supplies a coroutine scope whose context is empty, with no job or dispatcher of its own.
 */
package com.soltavia.csg4

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CsgGlobalCoroutineScopeImpl : CsgGlobalCoroutineScope {
    override val coroutineContext: CoroutineContext = EmptyCoroutineContext
}
