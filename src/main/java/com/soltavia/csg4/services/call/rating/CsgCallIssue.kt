package com.soltavia.csg4.services.call.rating

/**
 * Codes start at 1, not 0, so they differ from ordinals.
 */
enum class CsgCallIssue(val code: Int) {

    /** Speech was garbled or distorted. */
    DISTORTED_OR_BROKEN_SPEECH(1),

    /** An echo was heard. */
    ECHO(2),

    /** The call ended due to a technical issue */
    LOST_CONNECTION(3),

    /** The call ended unexpectedly. */
    UNEXPECTED_END(4),

    /** Other */
    OTHER(5),
}
