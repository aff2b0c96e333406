package com.soltavia.csg4.services.push

import androidx.work.WorkerParameters

/**
 * Push notifications: registration with Firebase and the backend, and the pushes that arrive.
 */
interface CsgPushService {
    /** Registers the device for pushes, when the user allows them and Play services are there. */
    fun enablePush()

    /** A push arrived: it either carries call data for the signalling stack or asks for a fetch. */
    fun handleReceivedPush(params: WorkerParameters)
}
