/*
 * Possible outcomes of checking an entered PIN.
 */
package com.soltavia.csg4.services.applock

enum class CsgPinLockResult {
    OK,
    WRONG_PASSWORD,
    TOO_MANY_ATTEMPTS,
    KILL_CODE
}
