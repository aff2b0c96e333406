/*
 * Holds the views of one text-message row, each found by id once when the holder is built, and
 * exposes them both through the properties CsgMessageViewHolder requires and through plain getter
 * functions. Three colours are also resolved once per holder. Koin lookups made through this
 * holder go to the container that ArchiverUtils returns. unbindObservers is empty, so calling it
 * has no effect.
 */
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

class CsgTextMessageViewHolder(view: View) :
    RecyclerView.ViewHolder(view),
    CsgMessageViewHolder,
    KoinComponent {
    /**
     * Routes Koin injection for this holder to the ArchiverUtils container instead of the default
     * global one.
     */
    override fun getKoin(): Koin = ArchiverUtils.getKoin()

    /**
     * Each lookup below runs in the constructor. If the layout lacks one of these ids, the
     * assignment to a non-null type fails when the holder is created.
     */
    override val bubbleLeft: ImageView = view.findViewById(R.id.bubble_left)

    override val bubbleRight: ImageView = view.findViewById(R.id.bubble_right)

    override val bubbleProfile: View = view.findViewById(R.id.bubble_profile)

    override val timestamp: TextView = view.findViewById(R.id.timestamp)

    override val layoutHolder: FrameLayout = view.findViewById(R.id.layout_holder)

    override val baseLayout: RelativeLayout = view.findViewById(R.id.base_layout)

    override val statusIcon: ImageView = view.findViewById(R.id.status)

    override val memberName: TextView = view.findViewById(R.id.member_name)

    override val profileInitial: TextView = view.findViewById(R.id.profile_initial)

    override val profileAvatar: RoundedImageView = view.findViewById(R.id.profile_avatar)

    init {
        // Looked up only; the view is not kept
        view.findViewById<ImageView>(R.id.profile_removed)
    }

    override val layoutBackground: ConstraintLayout = view.findViewById(R.id.layout_background)

    override val selectionView: CheckBox = view.findViewById(R.id.selection_view)

    @JvmField
    val msgContent: CsgLinkfiedTextView = view.findViewById(R.id.msg_content)

    @JvmField
    val callStatus: ImageView = view.findViewById(R.id.call_status)

    @JvmField
    val keyTitle: TextView = view.findViewById(R.id.key_title)

    /**
     * Resolved from the application context rather than from the item view's context.
     */
    @JvmField
    val whiteColor: Int = ContextCompat.getColor(MainApplication.appContext, AppR.color.white)

    @JvmField
    val blackColor: Int = ContextCompat.getColor(MainApplication.appContext, AppR.color.black)

    @JvmField
    val bahamaBlueColor: Int = ContextCompat.getColor(MainApplication.appContext, AppR.color.bahama_blue)

    /**
     * These getters return the same views as the overridden properties. The container getters
     * widen the type to ViewGroup.
     */
    fun getStatusView(): ImageView = statusIcon

    fun getBackgroundLayout(): ConstraintLayout = layoutBackground

    fun getRightBubble(): ImageView = bubbleRight

    fun getAvatarView(): ImageView = profileAvatar

    fun getInitialView(): TextView = profileInitial

    fun getProfileBubble(): View = bubbleProfile

    fun getSelectionCheckBox(): CheckBox = selectionView

    fun getMemberNameView(): TextView = memberName

    fun getHolderContainer(): ViewGroup = layoutHolder

    fun getLeftBubble(): ImageView = bubbleLeft

    fun getTimestampView(): TextView = timestamp

    fun getBaseContainer(): ViewGroup = baseLayout

    override fun unbindObservers() {
    }
}
