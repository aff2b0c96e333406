/*
 * Lists the three phases of a touch gesture: press, move and release.
 */
package com.soltavia.csg4.modules.messaging

enum class CsgMessagingRecordTouchEventType {
    PRESS,
    MOVE,
    RELEASE
}
