/*
 * Exception that carries only a message, with no cause attached.
 */
package com.soltavia.csg4.api.base

class RequestFailedException(
    message: String,
) : Exception(message)
