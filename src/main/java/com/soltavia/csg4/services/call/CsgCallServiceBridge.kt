package com.soltavia.csg4.services.call

import com.soltavia.csg4.CsgDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The call service for Java callers: the response comes to a callback on the main thread.
 */
class CsgCallServiceBridge : CoroutineScope, KoinComponent {
    private val callService: CsgCallService by inject()
    private val dispatchers: CsgDispatchers by inject()

    override val coroutineContext = dispatchers.main + Job()

    /** number: a PBX extension to dial through the contact uid, or null. */
    fun startCall(uid: String, number: String?, waitConnected: Boolean, callback: (CsgStartCallResponse) -> Unit) {
        launch { callback((callService as CallServiceImpl).startCall(uid, number, waitConnected)) }
    }
}
