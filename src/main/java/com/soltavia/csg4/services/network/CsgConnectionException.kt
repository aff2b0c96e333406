package com.soltavia.csg4.services.network

import java.io.IOException

/**
 * The server could not be reached (no connection, or it timed out), as opposed to a refusal.
 */
class CsgConnectionException(message: String, cause: Throwable? = null) : IOException(message, cause)
