package com.soltavia.csg4.services.call

/**
 * Places calls and holds the one call in progress.
 */
interface CsgCallService {
    /** The call in progress, if any. */
    val activeCallOrNull: CsgCall?

    /**
     * Calls the contact uid. waitConnected waits a while for the switch registration first;
     * isVideo asks for video, which no media path here carries.
     */
    suspend fun startCall(uid: String, waitConnected: Boolean = false, isVideo: Boolean = false): CsgStartCallResponse
}
