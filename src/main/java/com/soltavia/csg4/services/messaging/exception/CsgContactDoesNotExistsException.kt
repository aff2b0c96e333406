/*
 * Exception that only carries a caller-supplied message, with no extra state.
 */
package com.soltavia.csg4.services.messaging.exception

class CsgContactDoesNotExistsException(message: String) : Exception(message) {
}
