/*
 * Binds message data onto conversation row holders: bubble tint, tail and alignment, timestamp,
 * delivery-status icon, group member name and avatar, selection state, and attachment transfer
 * controls. The attachment entry points pick controls from the transfer status, and only while a
 * transfer is running do they subscribe to the message's progress LiveData, returning that
 * Observer to the caller and null otherwise. Colors are resolved once from the Koin-injected
 * Context when the object is first initialized. Click and long-click on the timestamp, status icon
 * and background are all routed to the same two listener callbacks.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.observe
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.utils.Utils
import org.koin.core.KoinComponent
import org.koin.core.inject

object CsgConversationCommonBinder : KoinComponent {

    /**
     * Resolved lazily by Koin; the color fields below read it during object initialization, so the
     * first use of this object triggers the injection.
     */
    val context: Context by inject()

    /**
     * Built once and shared by every holder this object binds; incoming and outgoing bubbles
     * differ by these tints.
     */
    private val incomingTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.incoming_bubble_color))
    private val outgoingTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.outgoing_bubble_color))
    private val selectedBackground = ContextCompat.getColor(context, R.color.selected_bubble_background)
    private val transparentColor = ContextCompat.getColor(context, R.color.transparent)

    /**
     * Maps a download's attachment status to the controls; only DOWNLOADING can return an
     * Observer, and statuses not listed leave the controls as they were.
     */
    fun bindDownload(
        message: CsgAttachmentMessage,
        holder: CsgAttachmentViewHolder,
        lifecycleOwner: LifecycleOwner
    ): Observer<Long>? {
        return when (message.attachmentStatus) {
            DbAttachmentStatus.DOWNLOADING -> {
                bindProgress(message, holder, lifecycleOwner)
            }
            DbAttachmentStatus.SERVER -> {
                // Argument order is progress, warning, download: here only the download icon
                // shows.
                setControlsVisibility(holder, false, false, true)
                holder.downloadIcon.setImageResource(R.drawable.ic_download)
                null
            }
            DbAttachmentStatus.EXPIRED -> {
                // Expired attachments show only the warning icon.
                setControlsVisibility(holder, false, true, false)
                null
            }
            DbAttachmentStatus.DOWNLOADED -> {
                setControlsVisibility(holder, false, false, false)
                null
            }
            else -> null
        }
    }

    /**
     * A canceled message takes priority over any attachment status and shows the upload icon in
     * the download slot; UPLOADING is the only case that can return an Observer.
     */
    fun bindUpload(message: CsgAttachmentMessage, holder: CsgAttachmentViewHolder, lifecycleOwner: LifecycleOwner):
            Observer<Long>? {
        if (message.status == DbMessageStatus.CANCELED) {
            setControlsVisibility(holder, false, false, true)
            holder.downloadIcon.setImageResource(R.drawable.ic_upload)
            return null
        }
        return when (message.attachmentStatus) {
            DbAttachmentStatus.UPLOADING -> {
                bindProgress(message, holder, lifecycleOwner)
            }
            DbAttachmentStatus.DOWNLOADED -> {
                setControlsVisibility(holder, false, false, false)
                null
            }
            else -> null
        }
    }

    fun bindMessage(message: CsgMessage, holder: CsgMessageViewHolder, listeners: CsgMessagingItemListeners) {
        // Body and both tail images share one tint so the bubble reads as a single shape.
        holder.layoutHolder.backgroundTintList = if (message.isIncoming) incomingTint else outgoingTint
        holder.bubbleLeft.imageTintList = if (message.isIncoming) incomingTint else outgoingTint
        holder.bubbleRight.imageTintList = if (message.isIncoming) incomingTint else outgoingTint

        // The condition passed for the right tail is true only for outgoing messages with
        // isShowBubbleTail, and for the left tail only for incoming ones.
        holder.bubbleRight.visibility = ViewGroupUtilsApi14.d(!message.isIncoming && message.isShowBubbleTail)
        holder.bubbleLeft.visibility = ViewGroupUtilsApi14.d(message.isIncoming && message.isShowBubbleTail)

        (holder.baseLayout as? RelativeLayout)?.gravity = if (message.isIncoming) Gravity.START else Gravity.END
        (holder.baseLayout as? LinearLayout)?.gravity = if (message.isIncoming) Gravity.START else Gravity.END

        // Incoming messages use timestampSent, outgoing ones timestampCreated.
        holder.timestamp.text =
            CsgUtils.formatTime(if (message.isIncoming) message.timestampSent else message.timestampCreated)
        val messageTextColor = when {
            message.isIncoming -> ContextCompat.getColor(context, R.color.black_75_opacity_color)
            else -> ContextCompat.getColor(context, R.color.white_75_opacity_color)
        }
        holder.timestamp.setTextColor(messageTextColor)
        addDefaultListenersTo(holder.timestamp, message, listeners)

        when {
            // Only text messages get direction-specific margins; incoming use the default start
            // and income end margins, outgoing the outcoming start and default end.
            message.type == MessageType.TEXT -> {
                (holder.layoutHolder.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    if (message.isIncoming) {
                        marginStart = context.resources.getDimension(R.dimen.messaging_default_margin_start).toInt()
                        marginEnd = context.resources.getDimension(R.dimen.messaging_income_margin_end).toInt()
                    } else {
                        marginStart = context.resources.getDimension(R.dimen.messaging_outcoming_margin_start).toInt()
                        marginEnd = context.resources.getDimension(R.dimen.messaging_default_margin_end).toInt()
                    }
                }
                // The layout params are changed in place rather than reassigned, so a layout pass
                // must be requested for the new margins to take effect.
                holder.layoutHolder.requestLayout()
            }
        }

        // Status is shown only for outgoing messages that are not call messages; otherwise the
        // icon is left untouched here.
        val hideStatus = message.isIncoming || message is CsgCallMessageDTO
        holder.statusIcon.visibility = ViewGroupUtilsApi14.c(!hideStatus)
        when {
            hideStatus -> Unit
            else -> {
                when (message.status) {
                    // The cast accepts a null background, in which case the animation setup is
                    // skipped.
                    DbMessageStatus.SENDING -> {
                        // Clearing the image leaves only the animated background visible.
                        holder.statusIcon.setImageResource(android.R.color.transparent)
                        holder.statusIcon.setBackgroundResource(R.drawable.animation_sending_conv)
                        (holder.statusIcon.background as AnimationDrawable?)?.apply {
                            setEnterFadeDuration(600)
                            setExitFadeDuration(400)
                            start()
                        }
                    }
                    DbMessageStatus.SENT -> {
                        holder.statusIcon.setBackgroundResource(R.drawable.shape_circle_bright_green)
                        holder.statusIcon.setImageResource(android.R.color.transparent)
                    }
                    DbMessageStatus.DELIVERED -> {
                        holder.statusIcon.setBackgroundResource(R.drawable.shape_circle_bright_green)
                        holder.statusIcon.setImageResource(R.drawable.delivered_tick)
                    }
                    DbMessageStatus.PENDING_KX, DbMessageStatus.CRYPTOERROR -> {
                        holder.statusIcon.setBackgroundResource(R.drawable.kx_icon)
                        holder.statusIcon.setImageResource(android.R.color.transparent)
                    }
                    // All failure outcomes share the red circle with a cross.
                    DbMessageStatus.SENDFAILED, DbMessageStatus.EXPIRED, DbMessageStatus.UNSUPPORTED, DbMessageStatus.UNRECOVERABLE,
                    DbMessageStatus.FAILED_NETWORK -> {
                        holder.statusIcon.setBackgroundResource(R.drawable.shape_circle_red)
                        holder.statusIcon.setImageResource(R.drawable.error_cross)
                    }
                    // Not-yet-sent states share an orange outline with no image.
                    DbMessageStatus.NONE, DbMessageStatus.PENDING, DbMessageStatus.CANCELED -> {
                        holder.statusIcon.setBackgroundResource(R.drawable.shape_circle_orange_outline)
                        holder.statusIcon.setImageResource(android.R.color.transparent)
                    }
                    else -> Unit
                }
            }
        }
        addDefaultListenersTo(holder.statusIcon, message, listeners)

        // The name shows only for incoming messages that carry group member data and have
        // isShowMemberName set; the text is assigned even when hidden.
        val showMemberName = message.isIncoming && message.hasGroupMemberData() && message.isShowMemberName
        holder.memberName.visibility = ViewGroupUtilsApi14.c(showMemberName)
        holder.memberName.text = message.groupMemberData?.displayName
        holder.profileInitial.text = Utils.getFirstLetter(message.groupMemberData?.displayName)

        val showProfile = message.isIncoming && message.hasGroupMemberData() && message.isShowBubbleTail
        holder.bubbleProfile.setOnClickListener {
            listeners.onProfileClick(message.groupMemberUid)
        }
        // In the else branch showProfile is always false, because it requires group member data.
        holder.bubbleProfile.visibility = when {
            message.hasGroupMemberData() -> ViewGroupUtilsApi14.d(showProfile)
            else -> ViewGroupUtilsApi14.c(showProfile)
        }
        // The Glide request is built by helper calls from the picture URI, its key material and
        // profileInitial, and is started only when the avatar is shown.
        if (showProfile) {
            ViewGroupUtilsApi14.a(
                ViewGroupUtilsApi14.a(
                    Glide.with(holder.baseLayout),
                    message.groupMemberData?.profilePictureUri,
                    message.groupMemberData?.profilePictureKeyMaterial
                ),
                holder.profileInitial
            ).into(holder.profileAvatar)
        }
        // Selection mode overrides the avatar visibility set above, so this must run after it.
        if (message.isSelectionEnabled) {
            holder.bubbleProfile.visibility = View.GONE
        }
        holder.selectionView.visibility = if (message.isSelectionEnabled) View.VISIBLE else View.GONE
        holder.selectionView.isChecked = message.isSelected
        holder.layoutBackground.setBackgroundColor(if (message.isSelected) selectedBackground else transparentColor)
        addDefaultListenersTo(holder.layoutBackground, message, listeners)
    }

    /**
     * Each flag drives one control: progress bar, warning icon, download icon.
     */
    private fun setControlsVisibility(
        holder: CsgAttachmentViewHolder,
        showProgress: Boolean,
        showWarning: Boolean,
        showDownload: Boolean
    ) {
        holder.downloadProgress.visibility = ViewGroupUtilsApi14.c(showProgress)
        holder.warningIcon.visibility = ViewGroupUtilsApi14.c(showWarning)
        holder.downloadIcon.visibility = ViewGroupUtilsApi14.c(showDownload)
    }

    /**
     * Progress is truncated to Int and written only when it differs, so a repeated value such as
     * 37 updates the bar once.
     */
    private fun setProgress(holder: CsgAttachmentViewHolder, progress: Long) {
        val newProgress = progress.toInt()
        if (newProgress == holder.downloadProgress.progress) {
            return
        }
        holder.downloadProgress.progress = newProgress
    }

    /**
     * Shows the progress bar with a cancel icon in the download slot; returns null when the
     * message has no progress LiveData, and the observer stops with lifecycleOwner.
     */
    private fun bindProgress(
        message: CsgAttachmentMessage,
        holder: CsgAttachmentViewHolder,
        lifecycleOwner: LifecycleOwner
    ): Observer<Long>? {
        holder.downloadIcon.setImageResource(R.drawable.cancel_icon)
        setControlsVisibility(holder, true, false, true)
        return message.progress?.observe(lifecycleOwner) {
            setProgress(holder, it)
        }
    }

    /**
     * Replaces any listeners already on the view; the long click returns true to consume the
     * event, so no click callback follows it.
     */
    fun addDefaultListenersTo(view: View, message: CsgMessage, listeners: CsgMessagingItemListeners) {
        view.setOnLongClickListener {
            listeners.onLongClick(message)
            true
        }
        view.setOnClickListener {
            listeners.onBackgroundClick(message)
        }
    }
}
