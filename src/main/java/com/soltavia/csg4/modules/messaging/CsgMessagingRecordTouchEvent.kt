/*
 * Pairs a recording touch's action with the area it landed in.
 */
package com.soltavia.csg4.modules.messaging

data class CsgMessagingRecordTouchEvent (
    val type: CsgMessagingRecordTouchEventType,
    val location: CsgMessagingRecordTouchEventLocation
)
