/*
 * Looks up the views of a call message row once, when the holder is built. These are the bubble,
 * status, member and selection views that CsgMessageViewHolder requires, plus the call text and
 * call status icon. The holder also injects CsgConversationOperations from the Koin container
 * supplied by ArchiverUtils. It resolves white and light grey colors from the application context
 * for binding code to apply.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.CsgConversationOperations
import com.makeramen.RoundedImageView
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Holder for call message rows. It observes no LiveData, so unbindObservers has nothing to do.
 */
internal class CsgCallMessageViewHolder(view: View) : RecyclerView.ViewHolder(view), CsgMessageViewHolder, KoinComponent {

    override val bubbleLeft: ImageView = view.findViewById(R.id.bubble_left)
    override val bubbleRight: ImageView = view.findViewById(R.id.bubble_right)
    override val bubbleProfile: View = view.findViewById(R.id.bubble_profile)
    override val timestamp: TextView = view.findViewById(R.id.timestamp)
    /**
     * layoutHolder is a ConstraintLayout here but a RelativeLayout in the audio holder, so the
     * interface's declared type has to cover both.
     */
    override val layoutHolder: ConstraintLayout = view.findViewById(R.id.layout_holder)
    override val baseLayout: RelativeLayout = view.findViewById(R.id.base_layout)
    override val statusIcon: ImageView = view.findViewById(R.id.status)
    override val memberName: TextView = view.findViewById(R.id.member_name)
    override val profileInitial: TextView = view.findViewById(R.id.profile_initial)
    override val profileAvatar: RoundedImageView = view.findViewById(R.id.profile_avatar)
    private val profileRemoved: ImageView = view.findViewById(R.id.profile_removed)
    override val selectionView: CheckBox = view.findViewById(R.id.selection_view)
    override val layoutBackground: ConstraintLayout = view.findViewById(R.id.layout_background)
    /**
     * Resolved lazily on first access through getKoin(), so the override below decides which
     * container supplies it.
     */
    val conversationOperations: CsgConversationOperations by inject()
    override fun getKoin(): Koin = ArchiverUtils.getKoin()

    val callMessage: TextView = view.findViewById(R.id.call_message)
    val callStatus: ImageView = view.findViewById(R.id.call_status)

    val whiteColor: Int = ContextCompat.getColor(MainApplication.appContext, com.cellcrypt.voicecypherultra.R.color.white)
    val greyColor: Int = ContextCompat.getColor(MainApplication.appContext, com.cellcrypt.voicecypherultra.R.color.bubble_light_grey_color)

    override fun unbindObservers() {
    }

}
