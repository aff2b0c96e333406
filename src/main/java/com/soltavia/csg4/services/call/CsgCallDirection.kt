/*
 * Tells which side placed a call, for records and feedback.
 */
package com.soltavia.csg4.services.call

enum class CsgCallDirection {
    OUTGOING, INCOMING
}
