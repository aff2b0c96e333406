package com.soltavia.csg4.services.call

/**
 * Codes do not follow declaration order (SUCCESS is 8, IN_CALL 13), so map by code, never by
 * ordinal.
 */
enum class CsgDisconnectCause(val code: Int) {

    /** Remote end rejected the call. */
    BUSY(0),

    /** Call cancelled on the UAS side. */
    CANCELLED(1),

    /** Local side rejected. */
    REJECTED(2),

    /** Either local or remote cannot support transport protocol. */
    UNSUPPORTED_CRYPTO(3),

    /** Either local or remote cannot support any audio codecs. */
    UNSUPPORTED_CODECS(4),

    /** The callee answered the call on another device. */
    ANSWERED_ELSEWHERE(5),

    /** The callee is offline. */
    CALLEE_OFFLINE(6),

    /** The call ended due to a technical issue */
    LOST_CONNECTION(7),

    /** The call didn't result in any connection after some time. */
    CALL_DISCONNECT_TIMEOUT(11),

    /** The call didn't get answered after some seconds. */
    CALL_DISCONNECT_NO_ANSWER(12),

    IN_CALL(13),

    /** Normal disconnect cause */
    SUCCESS(8),

    /** Disconnected because of an unknown or unspecified reason. */
    UNKNOWN(9),

    /** Disconnected due to some error. */
    ERROR(10),

    ;

    /**
     * Cancelled, unanswered, timed-out and busy calls count as missed; REJECTED does not.
     */
    val isMissed
        get() = this in arrayOf(CANCELLED, CALL_DISCONNECT_NO_ANSWER, CALL_DISCONNECT_TIMEOUT, BUSY)

    companion object {

        fun findByCode(c: Int): CsgDisconnectCause {
            // Unmatched codes fall back to UNKNOWN instead of throwing.
            return values().firstOrNull { it.code == c } ?: UNKNOWN
        }

        // Static alias of findByCode for Java callers.
        @JvmStatic
        fun fromCode(value: Int) = findByCode(value)
    }
}
