package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cellcrypt.voicecypherultra.R as AppR
import com.soltavia.csg4.utils.view.CsgLinkfiedTextView
import com.makeramen.RoundedImageView
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

import org.koin.core.Koin
import org.koin.core.KoinComponent

/**
 * Caches every child view of a text message row once, so binding does no lookups. Each id below is
 * assigned to a non-null type, so a layout missing one throws at construction.
 */
class CsgTextMessageViewHolder(view: View) :
    RecyclerView.ViewHolder(view),
    CsgMessageViewHolder,
    KoinComponent {
    /**
     * Koin lookups from this holder resolve against the global instance from ArchiverUtils.
     */
    override fun getKoin(): Koin = ArchiverUtils.getKoin()

    @JvmField
    val bubbleLeft: ImageView = view.findViewById(R.id.bubble_left)

    @JvmField
    val bubbleRight: ImageView = view.findViewById(R.id.bubble_right)

    @JvmField
    val bubbleProfile: View = view.findViewById(R.id.bubble_profile)

    @JvmField
    val timestamp: TextView = view.findViewById(R.id.timestamp)

    @JvmField
    val layoutHolder: FrameLayout = view.findViewById(R.id.layout_holder)

    @JvmField
    val baseLayout: RelativeLayout = view.findViewById(R.id.base_layout)

    @JvmField
    val status: ImageView = view.findViewById(R.id.status)

    @JvmField
    val memberName: TextView = view.findViewById(R.id.member_name)

    @JvmField
    val profileInitial: TextView = view.findViewById(R.id.profile_initial)

    @JvmField
    val profileAvatar: RoundedImageView = view.findViewById(R.id.profile_avatar)

    /**
     * The result is discarded without a null check, so this id need not exist in the layout.
     */
    init {
        // Looked up only; the view is not kept
        view.findViewById<ImageView>(R.id.profile_removed)
    }

    @JvmField
    val layoutBackground: ConstraintLayout = view.findViewById(R.id.layout_background)

    @JvmField
    val selectionView: CheckBox = view.findViewById(R.id.selection_view)

    @JvmField
    val msgContent: CsgLinkfiedTextView = view.findViewById(R.id.msg_content)

    @JvmField
    val callStatus: ImageView = view.findViewById(R.id.call_status)

    @JvmField
    val keyTitle: TextView = view.findViewById(R.id.key_title)

    /**
     * Resolved once per holder from the application context, not the row's context. Existing
     * holders keep these values until they are recreated.
     */
    @JvmField
    val whiteColor: Int = ContextCompat.getColor(MainApplication.appContext, AppR.color.white)

    @JvmField
    val blackColor: Int = ContextCompat.getColor(MainApplication.appContext, AppR.color.black)

    @JvmField
    val bahamaBlueColor: Int = ContextCompat.getColor(MainApplication.appContext, AppR.color.bahama_blue)

    override fun getStatusView(): ImageView = status

    override fun getBackgroundLayout(): ConstraintLayout = layoutBackground

    override fun getRightBubble(): ImageView = bubbleRight

    override fun getAvatarView(): ImageView = profileAvatar

    override fun getInitialView(): TextView = profileInitial

    override fun getProfileBubble(): View = bubbleProfile

    override fun getSelectionCheckBox(): CheckBox = selectionView

    override fun getMemberNameView(): TextView = memberName

    override fun getHolderContainer(): ViewGroup = layoutHolder

    override fun getLeftBubble(): ImageView = bubbleLeft

    override fun getTimestampView(): TextView = timestamp

    override fun getBaseContainer(): ViewGroup = baseLayout

    /**
     * Nothing to release: this holder starts no loads and registers no listeners of its own.
     */
    override fun unbind() {
    }
}
