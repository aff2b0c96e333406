/*
 * Posts a message notification for one conversation, and cancels notifications by conversation, by
 * contact or by type. A message notification is keyed by tag MESSAGE plus the conversation id
 * narrowed to Int, so a new post for the same conversation replaces the one shown, and the cancels
 * find it by the same pair. post re-reads the contact and conversation from storage, then reposts
 * or cancels. When no conversation is left, it matches active notifications on the contact uid
 * kept in their extras.
 */
package com.prireto.sc3.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.CsgProvider

/**
 * The app's notifications, one id per type: a message notification per conversation (tagged
 * MESSAGE, the conversation's id, its contact's uid in its extras), and the call's.
 */
class NotificationPoster(private val context: Context) {

    /**
     * Each name serves as a notification tag, and MESSAGE's name is also the channel id.
     */
    enum class NotificationType {
        MESSAGE,
        CALL
    }

    /** New messages in the conversation: its contact's name and the conversation's preview. */
    fun postNotification(conversation: DbConversation) {
        // With no contact, or with notifications off for it, nothing is posted and any
        // notification already shown stays.
        val contact = conversation.getContact() ?: return
        if (!contact.notificationsEnabled) return
        val manager = NotificationManagerCompat.from(context)
        // Channels exist only from Android O. Creating an existing channel again keeps the
        // importance the user set, so running this on each post only refreshes its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(NotificationType.MESSAGE.name, context.getString(R.string.new_message_notification), NotificationManager.IMPORTANCE_HIGH))
        }
        // The extra is the contact's numeric id, not its uid. The conversation id is also the
        // PendingIntent request code, so each conversation keeps its own intent and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val open = Intent().setClassName(context, "com.soltavia.csg4.modules.messaging.CsgMessagingActivity")
            .putExtra("CONTACT_ID", contact.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(context, NotificationType.MESSAGE.name)
            .setSmallIcon(R.drawable.csg_icon_messaging)
            .setContentTitle(contact.getProfileCard()?.getDisplayName() ?: contact.uid)
            .setContentText(conversation.previewText ?: context.getString(R.string.new_message_notification))
            .setContentIntent(PendingIntent.getActivity(context, conversation.id.toInt(), open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .addExtras(Bundle().apply { putString(CONTACT_UID, contact.uid) })
            .build()
        try {
            manager.notify(NotificationType.MESSAGE.name, conversation.id.toInt(), notification)
        } catch (e: SecurityException) {
            // notifications are not allowed
        }
    }

    /** The contact's conversation changed (archived, deleted): its notification shows what is left unread. */
    fun post(contactUid: String?) {
        val contact = (CsgProvider.storageAgent.contactRepository as ContactRepositoryImpl).getContactByUid(contactUid ?: return)
        val conversation = contact?.let { (CsgProvider.storageAgent.conversationRepository as ConversationRepositoryImpl).findByContactId(it.id) }
        // Example: with 3 unread the notification is posted again; with 0 it is cancelled by
        // conversation id; with no contact or no conversation it is cancelled by uid through the
        // extras.
        if (conversation == null || conversation.unreadMessages <= 0) {
            conversation?.let { cancelConversation(it.id) } ?: cancelAllOfType(NotificationType.MESSAGE, contactUid)
        } else {
            postNotification(conversation)
        }
    }

    /** The conversation is open: its notification goes. */
    fun cancelConversation(conversationId: Long) {
        NotificationManagerCompat.from(context).cancel(NotificationType.MESSAGE.name, conversationId.toInt())
    }

    fun cancel(contactId: Long) {
        (CsgProvider.storageAgent.conversationRepository as ConversationRepositoryImpl).findByContactId(contactId)
            ?.let { cancelConversation(it.id) }
    }

    /** With contactUid, only that contact's (its conversation gone, so its id unknown). */
    fun cancelAllOfType(type: NotificationType, contactUid: String? = null) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only this app's shown notifications are listed; with no uid, every notification of the
        // type is cancelled.
        manager.activeNotifications.filter { it.tag == type.name && (contactUid == null || it.notification.extras.getString(CONTACT_UID) == contactUid) }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun cancelCallNotification() {
        // This removes only a call notification posted with tag CALL and id 1, which is CALL's
        // ordinal.
        NotificationManagerCompat.from(context).cancel(NotificationType.CALL.name, NotificationType.CALL.ordinal)
    }

    private companion object {
        /**
         * postNotification writes this extras key and cancelAllOfType reads it.
         */
        const val CONTACT_UID = "CONTACT_UID"
    }
}
