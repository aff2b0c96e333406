/*
 * Looks up the child views of a generic file message row once, when the holder is created, so
 * binding code can set the file name, size, icon, bubble, status and download widgets without
 * repeated lookups. Download progress is tracked through an optional LiveData of Long and two
 * optional observers stored on the holder. unbindObservers detaches both observers from that
 * LiveData. White and black are resolved to color ints once per holder.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.mivozo.progresscircula.ProgressCircula
import com.makeramen.RoundedImageView
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R.id

/**
 * Every id looked up here must exist in the inflated layout with a matching view type. A missing
 * id makes construction fail a null check, and a wrong type throws ClassCastException.
 */
class CsgGenericFileViewHolder(view: View, val lifecycleOwner: LifecycleOwner) : RecyclerView.ViewHolder(view), CsgAttachmentViewHolder {
    override val bubbleLeft: ImageView = view.findViewById(id.bubble_left)
    override val bubbleRight: ImageView = view.findViewById(id.bubble_right)
    override val bubbleProfile: View = view.findViewById(id.bubble_profile)
    override val timestamp: TextView = view.findViewById(id.timestamp)
    override val layoutHolder: RelativeLayout = view.findViewById(id.layout_holder)
    override val baseLayout: RelativeLayout = view.findViewById(id.base_layout)
    override val statusIcon: ImageView = view.findViewById(id.status)
    override val memberName: TextView = view.findViewById(id.member_name)
    override val profileInitial: TextView = view.findViewById(id.profile_initial)
    override val profileAvatar: RoundedImageView = view.findViewById(id.profile_avatar)

    init {
        view.findViewById<ImageView>(id.profile_removed)
    }

    override val warningIcon: ImageView = view.findViewById(id.warning_icon)
    override val downloadIcon: ImageView = view.findViewById(id.download_icon)
    override val downloadProgress: ProgressCircula = view.findViewById(id.download_progress)

    init {
        view.findViewById<View>(id.bubble_download)
    }

    override val layoutBackground: ConstraintLayout = view.findViewById(id.layout_background)
    override val selectionView: CheckBox = view.findViewById(id.selection_view)

    val fileName: TextView = view.findViewById(id.file_name)
    val fileSize: TextView = view.findViewById(id.file_size)
    val fileIcon: ImageView = view.findViewById(id.file_icon)

    /**
     * The LiveData that unbindObservers removes both observers from; while it is null, unbinding
     * does nothing.
     */
    var progressData: LiveData<Long>? = null

    /**
     * Resolved from the application context at construction, so this holds a ready color int
     * rather than a resource id.
     */
    val whiteColor: Int = ContextCompat.getColor(MainApplication.appContext, R.color.white)
    val blackColor: Int = ContextCompat.getColor(MainApplication.appContext, R.color.black)

    var progressObserver: Observer<Long>? = null
    var downloadObserver: Observer<Long>? = null

    /**
     * Removal goes through whatever progressData holds now, so this must run before that field is
     * replaced. Removing an observer that was never added has no effect.
     */
    override fun unbindObservers() {
        downloadObserver?.let { progressData?.removeObserver(it) }
        progressObserver?.let { progressData?.removeObserver(it) }
    }
}
