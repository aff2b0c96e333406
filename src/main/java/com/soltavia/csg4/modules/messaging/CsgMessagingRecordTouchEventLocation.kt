/*
 * Lists the areas that a recording touch can fall into.
 */
package com.soltavia.csg4.modules.messaging

enum class CsgMessagingRecordTouchEventLocation {
    RECORD_AREA,
    CANCEL_AREA,
    LOCK_AREA
}
