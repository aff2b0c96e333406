/*
 * Builds the one-line text and the timestamp shown as a conversation's preview. getPreviewText
 * picks a string by item type. Message and attachment previews get a sender prefix from
 * getSenderLabel, which resolves names through getDisplayMemberName. Group events go through
 * getGroupNotificationText, and call items map a disconnect code to a message. Strings come from
 * the application context's resources, and the stored user uid tells the current user apart from
 * other members.
 */
package com.soltavia.csg4.modules.conversations

import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.conversation.CsgConversationPreviewDTO
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.prireto.sc3.MainApplication
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbEcsNotificationType
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Date

/**
 * A Koin-aware singleton; attachmentService is resolved lazily, the first time an attachment
 * preview needs it.
 */
object CsgConversationPreviewCreator : KoinComponent {
    private val attachmentService: CsgAttachmentService by inject()

    @JvmStatic
    fun getGroupNotificationText(name: String?, notificationType: DbEcsNotificationType, memberUid: String?, context: Context): String {
        // True when the event concerns the current user; such events use the self-worded strings
        // instead of a named one.
        val targetMember = PrivateStorage.getString(PrivateKey.USER_UID) == memberUid
        val displayableName = getNameOrPlaceholder(name, memberUid)
        // USER_LEAVING, GROUP_DELETED and GROUP_DELETING ignore the name entirely; unmatched types
        // fall back to a generic notification string.
        return when (notificationType) {
            DbEcsNotificationType.USER_LEAVING -> context.getString(R.string.group_leaving)
            DbEcsNotificationType.GROUP_DELETED -> context.getString(R.string.group_deactivated)
            DbEcsNotificationType.GROUP_DELETING -> context.getString(R.string.group_deactivating)
            DbEcsNotificationType.USER_LEFT -> if (targetMember) context.getString(R.string.group_self_left) else context.getString(R.string.group_left, displayableName)
            DbEcsNotificationType.USER_ADDED -> if (targetMember) context.getString(R.string.group_self_joined) else context.getString(R.string.group_joined, displayableName)
            DbEcsNotificationType.USER_REMOVED -> if (targetMember) context.getString(R.string.group_self_removed) else context.getString(R.string.group_removed, displayableName)
            DbEcsNotificationType.GROUP_CREATED -> if (targetMember) context.getString(R.string.group_admin_created) else context.getString(R.string.group_created, displayableName)
            else -> context.getString(R.string.group_notification)
        }
    }

    /**
     * Falls back to the generic member label when either argument is null, so a known uid with no
     * name still shows the placeholder. An empty name is returned unchanged.
     */
    fun getNameOrPlaceholder(name: String?, uid: String?): String {
        return if (name == null || uid == null) {
            MainApplication.appContext.getString(R.string.group_member)
        } else {
            name
        }
    }

    fun getSenderLabel(dbConversation: DbContact, previewDTO: CsgConversationPreviewDTO): String? {
        // Returns the "you" label for the user's own items; the checks below run only for
        // incoming ones.
        if (previewDTO.outgoing) return MainApplication.appContext.getString(R.string.you)
        // For incoming items, no prefix is produced unless this check on the conversation's
        // contactStatus passes.
        if (!SafeParcelWriter.f(dbConversation.contactStatus)) return null
        // A null or empty sender gives no prefix. A known sender can still give null when
        // getDisplayMemberName resolves it to the current user.
        if (previewDTO.senderUid?.isNotEmpty() == true) {
            return getDisplayMemberName(dbConversation, previewDTO.senderUid)
        } else {
            return null
        }
    }

    /**
     * For example, an incoming MESSAGE "hi" from a member named Ana yields "Ana: hi". The same
     * message sent by the user yields the "you" label, a colon, then "hi".
     */
    fun getPreviewText(dbConversation: DbContact, previewDTO: CsgConversationPreviewDTO): String {
        return when (DbConversationItemType.getType(previewDTO.type)) {
            DbConversationItemType.CALL -> {
                // content must hold the numeric disconnect code; null content throws, and
                // non-numeric content throws NumberFormatException. The when below lists every
                // cause, so it needs no else branch.
                val callValue = CsgDisconnectCause.findByCode(previewDTO.content!!.toInt())
                when (callValue) {
                    CsgDisconnectCause.BUSY -> MainApplication.appContext.getString(R.string.call_busy)
                    CsgDisconnectCause.UNKNOWN, CsgDisconnectCause.ERROR -> MainApplication.appContext.getString(R.string.call_error)
                    CsgDisconnectCause.REJECTED -> MainApplication.appContext.getString(R.string.call_rejected)
                    CsgDisconnectCause.SUCCESS -> MainApplication.appContext.getString(R.string.successful_call)
                    CsgDisconnectCause.CANCELLED -> MainApplication.appContext.getString(R.string.call_canceled)
                    CsgDisconnectCause.LOST_CONNECTION -> MainApplication.appContext.getString(R.string.lost_connection)
                    CsgDisconnectCause.CALLEE_OFFLINE -> MainApplication.appContext.getString(R.string.contact_unavailable)
                    CsgDisconnectCause.CALL_DISCONNECT_NO_ANSWER -> MainApplication.appContext.getString(R.string.no_answer)
                    CsgDisconnectCause.CALL_DISCONNECT_TIMEOUT -> MainApplication.appContext.getString(R.string.missed_call)
                    CsgDisconnectCause.UNSUPPORTED_CODECS -> MainApplication.appContext.getString(R.string.unsupported_codec)
                    CsgDisconnectCause.UNSUPPORTED_CRYPTO -> MainApplication.appContext.getString(R.string.unsupported_crypto)
                    CsgDisconnectCause.ANSWERED_ELSEWHERE -> MainApplication.appContext.getString(R.string.answered_elsewhere)
                    CsgDisconnectCause.IN_CALL -> MainApplication.appContext.getString(R.string.in_call)
                }
            }
            DbConversationItemType.MESSAGE -> {
                val senderLabel = getSenderLabel(dbConversation, previewDTO)
                // Both branches return from getPreviewText directly; without a label the bare
                // content is returned, and null content throws.
                senderLabel?.let {
                    return "$it: ${previewDTO.content}"
                } ?: return previewDTO.content!!
            }
            DbConversationItemType.KEY_EXCHANGE -> MainApplication.appContext.getString(R.string.keys_exchanged)
            DbConversationItemType.ECS_NOTIFICATION -> {
                // For group events, content holds the numeric notification type rather than
                // display text.
                val notificationType = DbEcsNotificationType.getType(previewDTO.content!!.toInt())
                // A group event without a sender uid throws here.
                val senderUid = previewDTO.senderUid!!
                // When the sender is the current user the resolved name is null, so the
                // placeholder is used. For the self-aware types, targetMember selects the self
                // wording anyway.
                getGroupNotificationText(
                        getDisplayMemberName(dbConversation, senderUid),
                        notificationType,
                        senderUid,
                        MainApplication.appContext
                )
            }
            DbConversationItemType.ATTACHMENT -> {
                // content is treated as the attachment reference that isVoiceNote inspects.
                val attachmentLabel = if (attachmentService.isVoiceNote(previewDTO.content!!)) {
                    MainApplication.appContext.getString(R.string.voice_note)
                } else {
                    MainApplication.appContext.getString(R.string.attachment)
                }
                val senderLabel = getSenderLabel(dbConversation, previewDTO)
                senderLabel?.let {
                    "$senderLabel: $attachmentLabel"
                } ?: attachmentLabel
            }
        }
    }

    /**
     * Looks the uid up first as a member of this conversation's group (an empty group uid if the
     * conversation has none), then as a contact, then falls back to the placeholder. It returns
     * null only when the uid is a group member who is the current user.
     */
    fun getDisplayMemberName(dbConversation: DbContact, uid: String): String? {
        val service = CsgProvider.groupService
        val groupMember = service.getGroupMember(dbConversation.uid.orEmpty(), uid)

        return if (groupMember != null) {
            if (groupMember.uid == PrivateStorage.getString(PrivateKey.USER_UID)) {
                null
            } else {
                groupMember.displayName
            }
        } else {
            val contact = CsgProvider.contactService.getContact(uid)
            val displayedName = contact?.displayName
            displayedName ?: MainApplication.appContext.getString(R.string.group_member)
        }
    }

    /**
     * Outgoing items are dated by when they were sent, incoming ones by when they arrived; both
     * values are taken as epoch milliseconds by Date.
     */
    fun getPreviewDate(previewDTO: CsgConversationPreviewDTO): Date {
        return if (previewDTO.outgoing) {
            Date(previewDTO.sentAt)
        } else {
            Date(previewDTO.receivedAt)
        }
    }
}
