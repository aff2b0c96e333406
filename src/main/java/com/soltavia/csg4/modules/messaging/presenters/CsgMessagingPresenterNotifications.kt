package com.soltavia.csg4.modules.messaging.presenters

import com.prireto.sc3.utils.NotificationPoster

/**
 * Cancels the notification keyed by the contact's id, then every notification of type MESSAGE.
 */
fun cancelNotifications(presenter: CsgMessagingPresenter) {
    presenter.notificationPoster.cancel(presenter.contact.id)
    presenter.notificationPoster.cancelAllOfType(NotificationPoster.NotificationType.MESSAGE)
}
