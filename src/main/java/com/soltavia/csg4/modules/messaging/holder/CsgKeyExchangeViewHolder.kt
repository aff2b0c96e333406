/*
 * Looks up the views of a key exchange message row: the shared bubble, timestamp, status, member
 * and selection views, plus a title and content text. Unlike the attachment holders it tracks no
 * download progress, so unbindObservers has nothing to detach. White, black and light grey bubble
 * colors are resolved to color ints once per holder from the application context. A Context is
 * obtained from Koin lazily.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.makeramen.RoundedImageView
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R.id
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * KoinComponent lets inject() below resolve values from the global Koin container.
 */
class CsgKeyExchangeViewHolder(view: View) : RecyclerView.ViewHolder(view), KoinComponent, CsgMessageViewHolder {
    override val bubbleLeft: ImageView = view.findViewById(id.bubble_left)
    override val bubbleRight: ImageView = view.findViewById(id.bubble_right)
    override val bubbleProfile: View = view.findViewById(id.bubble_profile)
    override val timestamp: TextView = view.findViewById(id.timestamp)
    override val layoutHolder: FrameLayout = view.findViewById(id.layout_holder)
    override val baseLayout: RelativeLayout = view.findViewById(id.base_layout)
    override val statusIcon: ImageView = view.findViewById(id.status)
    override val memberName: TextView = view.findViewById(id.member_name)
    override val profileInitial: TextView = view.findViewById(id.profile_initial)
    override val profileAvatar: RoundedImageView = view.findViewById(id.profile_avatar)

    init {
        view.findViewById<ImageView>(id.profile_removed)
    }

    override val selectionView: CheckBox = view.findViewById(id.selection_view)
    override val layoutBackground: ConstraintLayout = view.findViewById(id.layout_background)

    /**
     * Resolved on first access, not at construction, so Koin must have a Context definition before
     * this property is read.
     */
    val context: Context by inject()
    val keyContent: TextView = view.findViewById(id.key_content)
    val keyTitle: TextView = view.findViewById(id.key_title)
    val whiteColor: Int = ContextCompat.getColor(MainApplication.appContext, R.color.white)
    val blackColor: Int = ContextCompat.getColor(MainApplication.appContext, R.color.black)
    val bubbleLightGreyColor: Int = ContextCompat.getColor(MainApplication.appContext, R.color.bubble_light_grey_color)

    /**
     * Empty because this holder registers no observers, so callers can still invoke it the same
     * way on every holder.
     */
    override fun unbindObservers() {}
}
