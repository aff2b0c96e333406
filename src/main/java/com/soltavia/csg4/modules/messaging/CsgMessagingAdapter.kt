/*
 * Shows a chat conversation in a RecyclerView by turning each CsgConversationItem into a bubble
 * view that fits its DTO class. A table links each item class to a layout and a holder factory,
 * and its position in that table serves as the RecyclerView view type, so getItemViewType,
 * onCreateViewHolder and onBindViewHolder all depend on one fixed ordering. On bind, each branch
 * casts the holder to the type its factory made, then sets colours, click listeners and content
 * for that kind of message. Media holders first drop their old observers and then attach upload,
 * download or playback observers tied to the given lifecycle; those observers are also dropped
 * when the view is recycled.
 */
package com.soltavia.csg4.modules.messaging

import android.content.res.ColorStateList
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.conversations.CsgConversationPreviewCreator
import com.soltavia.csg4.modules.messaging.holder.CsgAudioSeekBarListener
import com.soltavia.csg4.modules.messaging.holder.CsgAudioViewHolder
import com.soltavia.csg4.modules.messaging.holder.CsgAudioViewHolderObserver
import com.soltavia.csg4.modules.messaging.holder.CsgCallMessageClickListener
import com.soltavia.csg4.modules.messaging.holder.CsgCallMessageLongClickListener
import com.soltavia.csg4.modules.messaging.holder.CsgCallMessageViewHolder
import com.soltavia.csg4.modules.messaging.holder.CsgConversationCommonBinder
import com.soltavia.csg4.modules.messaging.holder.CsgDateTagHolder
import com.soltavia.csg4.modules.messaging.holder.CsgGenericFileClickListener
import com.soltavia.csg4.modules.messaging.holder.CsgGenericFileLongClickListener
import com.soltavia.csg4.modules.messaging.holder.CsgGenericFileViewHolder
import com.soltavia.csg4.modules.messaging.holder.CsgImageClickListener
import com.soltavia.csg4.modules.messaging.holder.CsgImageLongClickListener
import com.soltavia.csg4.modules.messaging.holder.CsgImageViewHolder
import com.soltavia.csg4.modules.messaging.holder.CsgKeyExchangeViewHolder
import com.soltavia.csg4.modules.messaging.holder.CsgLinkClickHandler
import com.soltavia.csg4.modules.messaging.holder.CsgMessageViewHolder
import com.soltavia.csg4.modules.messaging.holder.CsgNewMessageTagHolder
import com.soltavia.csg4.modules.messaging.holder.CsgNotificationMessageHolder
import com.soltavia.csg4.modules.messaging.holder.CsgTextMessageViewHolder
import com.soltavia.csg4.modules.messaging.holder.CsgVideoClickListener
import com.soltavia.csg4.modules.messaging.holder.CsgVideoLongClickListener
import com.soltavia.csg4.services.attachment.CsgGenericFileType
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgDateTagDTO
import com.soltavia.csg4.services.messaging.dto.CsgGenericFileMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgImageMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgKeyExchangeMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgNewMessageTagDTO
import com.soltavia.csg4.services.messaging.dto.CsgNotificationMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgVideoMessageDTO
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.MainApplication
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import unnamed.AudioMessageClickListener
import unnamed.AudioMessageLongClickListener
import unnamed.TextMessageClickListener
import unnamed.TextMessageLongClickListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.KClass

/**
 * The shared listener set is passed into every click, long-click, link and seek listener made
 * during binding; activityLifecycle reaches only the audio, image, video and generic file holders.
 */
class CsgMessagingAdapter(private val csgMessagingItemListeners: CsgMessagingItemListeners,
                          activityLifecycle: LifecycleOwner)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Lookup uses the item's exact runtime class. mapOf keeps insertion order, so the order here
     * fixes the view type numbers. Image and video items both inflate bubble_image and both get a
     * CsgImageViewHolder, but each has its own lambda, and so its own config.
     */
    private val viewConfigByType: Map<KClass<out CsgConversationItem>, ViewConfig> = mapOf(
        CsgTextMessageDTO::class to ViewConfig(R.layout.bubble_text) { CsgTextMessageViewHolder(it) },
        CsgCallMessageDTO::class to ViewConfig(R.layout.bubble_call_message) { CsgCallMessageViewHolder(it) },
        CsgKeyExchangeMessageDTO::class to ViewConfig(R.layout.bubble_key_exchange) { CsgKeyExchangeViewHolder(it) },
        CsgAudioMessageDTO::class to ViewConfig(R.layout.bubble_audio) { CsgAudioViewHolder(it, activityLifecycle) },
        CsgImageMessageDTO::class to ViewConfig(R.layout.bubble_image) { CsgImageViewHolder(it, activityLifecycle) },
        CsgVideoMessageDTO::class to ViewConfig(R.layout.bubble_image) { CsgImageViewHolder(it, activityLifecycle) },
        CsgGenericFileMessageDTO::class to ViewConfig(R.layout.bubble_file) {
            CsgGenericFileViewHolder(it, activityLifecycle)
        },
        CsgNotificationMessageDTO::class to ViewConfig(R.layout.bubble_notification) { CsgNotificationMessageHolder(it) },
        CsgNewMessageTagDTO::class to ViewConfig(R.layout.bubble_new_message_tag) { CsgNewMessageTagHolder(it) },
        CsgDateTagDTO::class to ViewConfig(R.layout.bubble_date_tag) { CsgDateTagHolder(it) }
    )

    /**
     * getItemViewType returns an index into this list and onCreateViewHolder reads the config back
     * by that index, so both must use this same list.
     */
    private val viewConfigList: List<ViewConfig> = viewConfigByType.values.toList()

    /**
     * Stable ids have to be set before RecyclerView registers an observer, and doing it in init
     * ensures getItemId is used from the first layout.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * This is a plain var, so assigning it sends RecyclerView no change event. The caller has to
     * raise the matching notify call after replacing the list.
     */
    var items: List<CsgConversationItem> = emptyList()

    /**
     * With stable ids, every timeMillis in items needs to be distinct. Two items created in the
     * same millisecond would report the same id. A day's tag carries its first item's time, so
     * tags are keyed on the negative side.
     */
    override fun getItemId(position: Int): Long = items[position].let { if (it is CsgDateTagDTO) -it.timeMillis else it.timeMillis }

    /**
     * The item's class selects its ViewConfig, and indexOf turns that config into its position.
     * ViewConfig is a data class, so equality compares layoutId and the lambda instance, and the
     * two bubble_image entries keep separate indices. For example, a CsgDateTagDTO maps to the
     * last entry and gets type 9.
     */
    override fun getItemViewType(position: Int): Int {
        return viewConfigList.indexOf(viewConfigByType[items[position]::class])
    }

    /**
     * A recycled holder may be bound next to a different item, so its observers are released here.
     * This keeps LiveData updates for the old item from reaching a view that now shows another
     * message.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is CsgMessageViewHolder) {
            holder.unbindObservers()
        }
    }

    /**
     * viewType is the index produced by getItemViewType. The view is inflated with attachToRoot
     * false because RecyclerView attaches it itself, and the stored factory then wraps it in the
     * right holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewConfig = viewConfigList[viewType]

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(viewConfig.layoutId, parent, false)
        return (viewConfig.holderCreator)(view)
    }

    /**
     * Each `holder as` cast works because the holder was built by the factory registered for this
     * item's class. Since CsgVideoMessageDTO also maps to CsgImageViewHolder, the video branch
     * casts to that type as well.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is CsgTextMessageDTO -> {
                holder as CsgTextMessageViewHolder
                CsgConversationCommonBinder.bindMessage(item, holder, csgMessagingItemListeners)

                // Incoming text is black with blue links, while outgoing text and links are both
                // white.
                if (item.incoming) {
                    holder.msgContent.setTextColor(holder.blackColor)
                    holder.msgContent.setLinkTextColor(holder.bahamaBlueColor)
                } else {
                    holder.msgContent.setTextColor(holder.whiteColor)
                    holder.msgContent.setLinkTextColor(holder.whiteColor)
                }

                // The first argument tells the listener which view it is attached to
                holder.layoutHolder.setOnClickListener(TextMessageClickListener(0, csgMessagingItemListeners, item))
                // The long-click listener gets the same view index, 0, as the click listener on
                // the bubble layout.
                holder.layoutHolder.setOnLongClickListener(
                    TextMessageLongClickListener(0, csgMessagingItemListeners, item))

                holder.msgContent.setOnClickListener(TextMessageClickListener(1, csgMessagingItemListeners, item))
                holder.msgContent.setOnLongClickListener(
                    TextMessageLongClickListener(1, csgMessagingItemListeners, item))

                // Link taps inside the text go to their own handler, separate from the click
                // listener on msgContent set just above.
                holder.msgContent.setOnLinkClickListener(CsgLinkClickHandler(csgMessagingItemListeners, item))

                holder.msgContent.text = item.content
                // Every bind sets these views to GONE, so a text bubble never shows the call icon
                // or the key title.
                holder.callStatus.visibility = View.GONE
                holder.keyTitle.visibility = View.GONE

            }
            is CsgCallMessageDTO -> {
                holder as CsgCallMessageViewHolder
                CsgConversationCommonBinder.bindMessage(item, holder, csgMessagingItemListeners)

                // Call entries use grey text and a white bubble whatever their direction, so no
                // incoming check is needed here.
                holder.callMessage.setTextColor(holder.greyColor)
                holder.timestamp.setTextColor(holder.greyColor)

                val talkBubbleColor = ColorStateList.valueOf(holder.whiteColor)
                holder.bubbleLeft.imageTintList = talkBubbleColor
                holder.bubbleRight.imageTintList = talkBubbleColor
                holder.layoutHolder.backgroundTintList = talkBubbleColor

                holder.layoutHolder.setOnClickListener(CsgCallMessageClickListener(csgMessagingItemListeners, item))
                holder.layoutHolder.setOnLongClickListener(CsgCallMessageLongClickListener(csgMessagingItemListeners, item))

                // The call text comes from the disconnect cause and the icon from the whole item,
                // both through the holder's conversationOperations.
                holder.callMessage.text = holder.conversationOperations.statusText(item.disconnectCause)
                holder.callStatus.setImageResource(holder.conversationOperations.getCallStatusIcon(item))

                // The text and the icon get the default listeners as well, so a tap on either one
                // acts like a tap on the bubble.
                CsgConversationCommonBinder.addDefaultListenersTo(holder.callMessage, item, csgMessagingItemListeners)
                CsgConversationCommonBinder.addDefaultListenersTo(holder.callStatus, item, csgMessagingItemListeners)
            }
            is CsgKeyExchangeMessageDTO -> {
                holder as CsgKeyExchangeViewHolder
                CsgConversationCommonBinder.bindMessage(item, holder, csgMessagingItemListeners)

                // Key exchange bubbles also use fixed colours: a black title, light grey
                // fingerprint and timestamp, and a white bubble.
                holder.keyTitle.setTextColor(holder.blackColor)
                holder.keyContent.setTextColor(holder.bubbleLightGreyColor)
                holder.timestamp.setTextColor(holder.bubbleLightGreyColor)

                val talkBubbleColor = ColorStateList.valueOf(holder.whiteColor)
                holder.bubbleLeft.imageTintList = talkBubbleColor
                holder.bubbleRight.imageTintList = talkBubbleColor
                holder.layoutHolder.backgroundTintList = talkBubbleColor

                holder.keyContent.text = item.fingerprint
                // isKeyUp chooses the title: true shows the key_request string and false shows
                // key_response.
                holder.keyTitle.text = holder.context.getText(if (item.isKeyUp) R.string.key_request else
                    R.string.key_response)

                // Each of the three visible parts gets the default listeners, so a tap anywhere on
                // the bubble acts the same.
                CsgConversationCommonBinder.addDefaultListenersTo(holder.layoutHolder, item, csgMessagingItemListeners)
                CsgConversationCommonBinder.addDefaultListenersTo(holder.keyContent, item, csgMessagingItemListeners)
                CsgConversationCommonBinder.addDefaultListenersTo(holder.keyTitle, item, csgMessagingItemListeners)
            }
            is CsgAudioMessageDTO -> {
                // Observers from the item this holder showed before are dropped first. Only then
                // are the new item's progress and selection sources stored and new observers
                // attached.
                holder as CsgAudioViewHolder
                holder.unbindObservers()
                holder.idSource = item.progress
                holder.playbackData = item.selectionState
                CsgConversationCommonBinder.bindMessage(item, holder, csgMessagingItemListeners)

                val incomingMessage = item.isIncoming
                val context = holder.itemView.context
                // The colours depend on direction. An incoming bubble gets the flavour primary
                // play tint, the outgoing bubble colour for progress and an alto track. An
                // outgoing bubble uses the incoming bubble colour for both, with a tundora track.
                val audioPlayColor = ContextCompat.getColor(context,
                    if (incomingMessage) R.color.flavor_primary_color else R.color.incoming_bubble_color)
                val progressBarColor = ContextCompat.getColor(context,
                    if (incomingMessage) R.color.outgoing_bubble_color else R.color.incoming_bubble_color)
                val progressBarBackgroundColor =
                    ContextCompat.getColor(context, if (incomingMessage) R.color.grey_alto else R.color.grey_tundora)
                holder.progressBar.progressTintList = ColorStateList.valueOf(progressBarColor)
                holder.progressBar.thumbTintList = ColorStateList.valueOf(progressBarColor)
                holder.progressBar.progressBackgroundTintList = ColorStateList.valueOf(progressBarBackgroundColor)
                holder.audioPlay.imageTintList = ColorStateList.valueOf(audioPlayColor)

                if (item.isIncoming) {
                    holder.duration.setTextColor(holder.blackColor)
                    holder.audioName.setTextColor(holder.blackColor)
                } else {
                    holder.duration.setTextColor(holder.whiteColor)
                    holder.audioName.setTextColor(holder.whiteColor)
                }

                // The first argument tells the listener which view it is attached to
                holder.audioPlay.setOnLongClickListener(AudioMessageLongClickListener(0, csgMessagingItemListeners, item))
                // The same view index is used for the long-click and click listeners on a view:
                // play is 0, the bubble layout is 1 and the download bubble is 2.
                holder.layoutHolder.setOnLongClickListener(AudioMessageLongClickListener(1, csgMessagingItemListeners, item))
                holder.bubbleDownload.setOnLongClickListener(AudioMessageLongClickListener(2, csgMessagingItemListeners, item))

                holder.audioPlay.setOnClickListener(AudioMessageClickListener(0, csgMessagingItemListeners, item))
                holder.layoutHolder.setOnClickListener(AudioMessageClickListener(1, csgMessagingItemListeners, item))
                holder.bubbleDownload.setOnClickListener(AudioMessageClickListener(2, csgMessagingItemListeners, item))

                // The duration is shown through the holder's binder, and the selection state is
                // observed under the holder's activity lifecycle.
                holder.binder.setDuration(item.duration)
                item.selectionState.observe(holder.activityLifecycle, CsgAudioViewHolderObserver<Pair<Boolean, Int>>(holder).also {
                    // The observer is kept on the holder so unbindObservers can find it when the
                    // holder is rebound or recycled.
                    holder.playbackObserver = it
                })
                // Voice notes are recognised by their file name suffix and show no name
                holder.audioName.visibility = if (item.fileName?.trim()?.lowercase(Locale.US)?.endsWith("_vn.m4a") == true)
                    View.GONE
                else
                    View.VISIBLE
                holder.audioName.text = item.fileName

                // The seek listener is bound to this item, so dragging the bar reports a position
                // for this message.
                holder.progressBar.setOnSeekBarChangeListener(CsgAudioSeekBarListener(csgMessagingItemListeners, item))

                // An outgoing audio message shows upload progress, and its play button appears
                // only when the message was not cancelled and the attachment status is DOWNLOADED.
                if (!item.isIncoming) {
                    holder.idObserver = CsgConversationCommonBinder.bindUpload(item, holder, holder.activityLifecycle)
                    val showAudioPlay = item.status != DbMessageStatus.CANCELED &&
                            item.attachmentStatus == DbAttachmentStatus.DOWNLOADED
                    holder.audioPlay.visibility = if (showAudioPlay) View.VISIBLE else View.GONE
                } else {
                    // An incoming audio message that is already downloaded hides the download
                    // bubble and shows play. Otherwise play stays hidden and the download observer
                    // is kept in secondIdObserver.
                    if (item.attachmentStatus == DbAttachmentStatus.DOWNLOADED) {
                        holder.bubbleDownload.visibility = View.GONE
                        holder.audioPlay.visibility = View.VISIBLE
                    } else {
                        holder.audioPlay.visibility = View.GONE
                        holder.secondIdObserver =
                            CsgConversationCommonBinder.bindDownload(item, holder, holder.activityLifecycle)
                    }
                }
            }
            is CsgImageMessageDTO -> {
                // The image branch follows the same order as audio: drop old observers, store the
                // new progress source, then run the common bind.
                holder as CsgImageViewHolder
                holder.unbindObservers()
                holder.progressData = item.progress
                CsgConversationCommonBinder.bindMessage(item, holder, csgMessagingItemListeners)

                // Image and video timestamps are white in both directions, because they sit on the
                // picture instead of on a coloured bubble.
                holder.timestamp.setTextColor(
                    ContextCompat.getColor(MainApplication.appContext, holder.whiteColor)
                )

                holder.layoutHolder.setOnClickListener(CsgImageClickListener(csgMessagingItemListeners, item))
                holder.layoutHolder.setOnLongClickListener(CsgImageLongClickListener(csgMessagingItemListeners, item))
                // Each bind hides the play overlay, since this holder type is shared with video
                // items, which may show it.
                holder.thumbnailBinder.loadThumbnail(item.thumbnail)
                holder.videoIcon.visibility = View.GONE

                // Incoming images observe their download, and the handle is kept in
                // progressObserver. Outgoing images observe their upload, and the handle is kept
                // in downloadObserver.
                if (item.isIncoming) {
                    holder.progressObserver =
                        CsgConversationCommonBinder.bindDownload(item, holder, holder.lifecycleOwner)
                } else {
                    holder.downloadObserver = CsgConversationCommonBinder.bindUpload(item, holder, holder.lifecycleOwner)
                }
            }
            is CsgVideoMessageDTO -> {
                holder as CsgImageViewHolder
                holder.unbindObservers()
                holder.progressData = item.progress
                CsgConversationCommonBinder.bindMessage(item, holder, csgMessagingItemListeners)

                holder.timestamp.setTextColor(ContextCompat.getColor(MainApplication.appContext, holder.whiteColor))

                holder.layoutHolder.setOnClickListener(CsgVideoClickListener(csgMessagingItemListeners, item))
                holder.layoutHolder.setOnLongClickListener(CsgVideoLongClickListener(csgMessagingItemListeners, item))
                // The video thumbnail goes into the same image holder; only the play overlay and
                // the listeners differ from the image branch.
                holder.thumbnailBinder.loadThumbnail(item.thumbnail)

                // An outgoing video shows the play icon under the same rule as audio: not
                // cancelled and the attachment DOWNLOADED.
                if (!item.isIncoming) {
                    holder.downloadObserver = CsgConversationCommonBinder.bindUpload(item, holder, holder.lifecycleOwner)
                    val showVideoIcon = item.status != DbMessageStatus.CANCELED &&
                            item.attachmentStatus == DbAttachmentStatus.DOWNLOADED
                    holder.videoIcon.visibility = if (showVideoIcon) View.VISIBLE else View.GONE
                } else {
                    // An incoming video that is already downloaded hides the download button and
                    // shows play. Otherwise play stays hidden while the download observer reports
                    // progress.
                    if (item.attachmentStatus == DbAttachmentStatus.DOWNLOADED) {
                        holder.downloadButtonView.visibility = View.GONE
                        holder.videoIcon.visibility = View.VISIBLE
                    } else {
                        holder.videoIcon.visibility = View.GONE
                        holder.progressObserver =
                            CsgConversationCommonBinder.bindDownload(item, holder, holder.lifecycleOwner)
                    }
                }
            }
            is CsgGenericFileMessageDTO -> {
                // Generic files follow the same unbind-then-bind order as the other media holders.
                holder as CsgGenericFileViewHolder
                holder.unbindObservers()
                holder.progressData = item.progress
                CsgConversationCommonBinder.bindMessage(item, holder, csgMessagingItemListeners)

                // The name and size are black on incoming bubbles and white on outgoing ones.
                if (item.isIncoming) {
                    holder.fileName.setTextColor(holder.blackColor)
                    holder.fileSize.setTextColor(holder.blackColor)
                } else {
                    holder.fileName.setTextColor(holder.whiteColor)
                    holder.fileSize.setTextColor(holder.whiteColor)
                }

                holder.layoutHolder.setOnClickListener(CsgGenericFileClickListener(csgMessagingItemListeners, item))
                holder.layoutHolder.setOnLongClickListener(CsgGenericFileLongClickListener(csgMessagingItemListeners, item))

                val fileSize = item.fileSize
                // A null file name shows as empty text instead of the text "null".
                holder.fileName.text = item.fileName ?: ""
                // A missing size shows the fixed text "0KB". Any other byte count is turned into a
                // short localized size by the platform Formatter.
                holder.fileSize.text = if (fileSize == null)
                    "0KB"
                else
                    Formatter.formatShortFileSize(MainApplication.appContext, fileSize)

                // The file icon is chosen from the file name through CsgGenericFileType, which is
                // given the raw name, including when it is null.
                holder.fileIcon.setImageResource(CsgGenericFileType.fromFileName(item.fileName).fileMimeTypeImage)

                // As with images, the download handle goes in progressObserver and the upload
                // handle in downloadObserver.
                if (item.isIncoming) {
                    holder.progressObserver = CsgConversationCommonBinder.bindDownload(item, holder, holder.lifecycleOwner)
                } else {
                    holder.downloadObserver = CsgConversationCommonBinder.bindUpload(item, holder, holder.lifecycleOwner)
                }
            }
            is CsgNotificationMessageDTO -> {
                // Notification holders are not CsgMessageViewHolder, so this branch has no common
                // message bind and attaches no listeners.
                holder as CsgNotificationMessageHolder

                val notificationType = item.notificationType
                val memberUid = item.groupMemberUid
                // The member name stays null when the item has no group member data, and the
                // preview creator gets that null along with the type and uid.
                val memberName = item.groupMemberData?.let { it.displayName }
                val text = CsgConversationPreviewCreator.getGroupNotificationText(
                    memberName,
                    notificationType,
                    memberUid,
                    MainApplication.appContext)

                holder.tagMessage.text = text
            }
            is CsgNewMessageTagDTO -> {
                // This branch only checks that the holder type matches; the new message tag has no
                // data to bind.
                holder as CsgNewMessageTagHolder
            }
            is CsgDateTagDTO -> {
                holder as CsgDateTagHolder

                val context = MainApplication.appContext
                // Each bind compares the tag's creation time with the current time. A tag that was
                // "today" before midnight can therefore show a date after it is rebound.
                val today =
                    CsgUtils.isSameDay((item.timestampCreated), Date())
                if (today) {
                    holder.dateTag.text = context.getString(R.string.today)
                } else {
                    // The pattern comes from resources but is formatted with Locale.US, so month
                    // and day names are in English. A new formatter is made on each bind.
                    val sdf = SimpleDateFormat(context.getString(R.string.date_format), Locale.US)
                    val strDate: String = sdf.format(item.timestampCreated)
                    holder.dateTag.text = strDate
                }
            }
        }
    }

    /**
     * The count is read from items as it is now, so it changes as soon as items is reassigned,
     * whether or not a notify call has been made yet.
     */
    override fun getItemCount() = items.size

    /**
     * This pairs a bubble layout resource with the factory that wraps the inflated view. Because
     * it is a data class, indexOf in getItemViewType matches on both fields.
     */
    data class ViewConfig(val layoutId: Int, val holderCreator: (View) -> RecyclerView.ViewHolder)
}
