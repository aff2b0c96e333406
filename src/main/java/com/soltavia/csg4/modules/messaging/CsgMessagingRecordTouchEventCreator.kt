package com.soltavia.csg4.modules.messaging

import android.graphics.Point
import android.view.MotionEvent
import android.view.WindowManager

class CsgMessagingRecordTouchEventCreator {

    /**
     * If the user has swiped upto this level on the Y axis, it signifies
     * that user intends to swipe it upwards
     */
    private val recordAreaThreshold = -6

    /**
     * If the user has swiped beyond this point on the X axis,
     * it signifies that user intends to cancel the voice message
     */
    private val cancelAreaThreshold = -18

    fun createTouchEvent(event: MotionEvent, windowManager: WindowManager): CsgMessagingRecordTouchEvent? {

        val display = Point()
        windowManager.defaultDisplay.getSize(display)

        // Positions are percentages of the display. event.x is relative to the receiving view, so
        // it goes negative left of it: x = -200 on a 1080-wide display gives about -18.5, within
        // the cancel area.
        val xPointPercentage = (event.x / display.x) * 100
        val yPointPercentage = (event.y / display.y) * 100

        // Cancel is checked first, so it wins over lock.
        val recordLocation = when {
            // Check if the user intends to cancel the recording
            xPointPercentage <= cancelAreaThreshold -> CsgMessagingRecordTouchEventLocation.CANCEL_AREA
            // When the user tries to swipe upwards, there is a level at which he
            // intends to Lock the button.
            yPointPercentage > recordAreaThreshold -> CsgMessagingRecordTouchEventLocation.RECORD_AREA
            // Swiping beyond that level will make sure, that the record is intended to be in the LOCK mode.
            else -> CsgMessagingRecordTouchEventLocation.LOCK_AREA
        }

        // Actions other than down, up and move, such as ACTION_CANCEL, give null, so callers must
        // handle it.
        val eventType = when(event.action) {
            MotionEvent.ACTION_DOWN -> CsgMessagingRecordTouchEventType.PRESS
            MotionEvent.ACTION_UP -> CsgMessagingRecordTouchEventType.RELEASE
            MotionEvent.ACTION_MOVE -> CsgMessagingRecordTouchEventType.MOVE
            else -> return null
        }

        return CsgMessagingRecordTouchEvent(eventType, recordLocation)

    }

}
