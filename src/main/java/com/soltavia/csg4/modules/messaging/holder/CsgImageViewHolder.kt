/*
 * Looks up the views of an image message row once, when the holder is created, including the
 * preview image, a video icon and the download button. Download progress uses the same optional
 * LiveData and observer pair as the generic file holder, and unbindObservers detaches both
 * together. A thumbnail binder is built over the root view and the preview image once per holder,
 * so it is reused whenever the row is rebound.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgImageHolder
import com.mivozo.progresscircula.ProgressCircula
import com.makeramen.RoundedImageView
import com.prireto.sc3.R.id

/**
 * The root view is passed to RecyclerView and is also kept as a public property. Every looked-up
 * id must exist with a matching type, or construction fails.
 */
class CsgImageViewHolder(val view: View, val lifecycleOwner: LifecycleOwner) : RecyclerView.ViewHolder(view), CsgAttachmentViewHolder {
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
    val downloadButtonView: View = view.findViewById(id.bubble_download)
    override val layoutBackground: ConstraintLayout = view.findViewById(id.layout_background)
    override val selectionView: CheckBox = view.findViewById(id.selection_view)
    val previewImage: CsgImageHolder = view.findViewById(id.preview_image)
    val videoIcon: ImageView = view.findViewById(id.video_icon)
    val whiteColor: Int = R.color.white

    var progressData: LiveData<Long>? = null

    var progressObserver: Observer<Long>? = null
    var downloadObserver: Observer<Long>? = null

    /**
     * This must stay below previewImage, because Kotlin initializes properties in declaration
     * order and the binder needs that view already assigned.
     */
    val thumbnailBinder = CsgThumbnailBinder(view, previewImage)

    /**
     * Uses whatever progressData holds now, so call it before that field is replaced, or the old
     * observers stay attached.
     */
    override fun unbindObservers() {
        downloadObserver?.let { progressData?.removeObserver(it) }
        progressObserver?.let { progressData?.removeObserver(it) }
    }
}
