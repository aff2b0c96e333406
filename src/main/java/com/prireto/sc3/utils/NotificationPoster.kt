package com.prireto.sc3.utils

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * The app's notifications, one id per type. Written here: the call's (messaging posts and cancels
 * its own through this class too).
 */
class NotificationPoster(private val context: Context) {

    enum class NotificationType {
        MESSAGE,
        CALL
    }

    fun cancelCallNotification() {
        NotificationManagerCompat.from(context).cancel(NotificationType.CALL.name, NotificationType.CALL.ordinal)
    }
}
