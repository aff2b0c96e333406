package com.soltavia.csg4.api.vault

import com.prireto.sc3.conversations.requests.SendRequest

/**
 * Abstract class representing a Job.
 */
abstract class CsgJob {
    /**
     * A plain Int with no range enforced here; every job starts at 0.
     */
    var state: Int = 0

    /**
     * Checks if the job is done.
     * @return True if the job is done, false otherwise.
     */
    abstract fun isDone(): Boolean

    /**
     * Starts the job.
     */
    abstract fun start()

    /**
     * Cancels the job.
     */
    abstract fun cancel()

    /**
     * Creates the send request for the job.
     * @return The send request.
     */
    abstract fun createSendRequest(): SendRequest
}
