/*
 * Holds the views of an audio message row and the LiveData subscriptions that drive it. Views are
 * looked up by id once, when the holder is built. The seek bar, play button and duration label go
 * to a CsgAudioViewBinder, which moves the bar and formats the time. Binding code stores each
 * observer next to the LiveData it was added to, so unbindObservers can detach them.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.mivozo.progresscircula.ProgressCircula
import com.makeramen.RoundedImageView
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import org.koin.core.Koin
import org.koin.core.KoinComponent

internal class CsgAudioViewHolder(view: View, val activityLifecycle: LifecycleOwner) :
    RecyclerView.ViewHolder(view), CsgAttachmentViewHolder, KoinComponent {

    override val bubbleLeft: ImageView = view.findViewById(R.id.bubble_left)
    override val bubbleRight: ImageView = view.findViewById(R.id.bubble_right)
    override val bubbleProfile: View = view.findViewById(R.id.bubble_profile)
    override val timestamp: TextView = view.findViewById(R.id.timestamp)
    override val layoutHolder: RelativeLayout = view.findViewById(R.id.layout_holder)
    override val baseLayout: RelativeLayout = view.findViewById(R.id.base_layout)
    override val statusIcon: ImageView = view.findViewById(R.id.status)
    override val memberName: TextView = view.findViewById(R.id.member_name)
    override val profileInitial: TextView = view.findViewById(R.id.profile_initial)
    override val profileAvatar: RoundedImageView = view.findViewById(R.id.profile_avatar)
    private val profileRemoved: ImageView = view.findViewById(R.id.profile_removed)
    override val warningIcon: ImageView = view.findViewById(R.id.warning_icon)
    override val downloadIcon: ImageView = view.findViewById(R.id.download_icon)
    override val downloadProgress: ProgressCircula = view.findViewById(R.id.download_progress)
    val bubbleDownload: View = view.findViewById(R.id.bubble_download)
    override val layoutBackground: ConstraintLayout = view.findViewById(R.id.layout_background)
    override val selectionView: CheckBox = view.findViewById(R.id.selection_view)
    val progressBar: SeekBar = view.findViewById(R.id.progress_bar)
    val audioPlay: ImageView = view.findViewById(R.id.audio_play)
    val audioName: TextView = view.findViewById(R.id.audio_name)
    val duration: TextView = view.findViewById(R.id.duration)
    /**
     * Points KoinComponent at the container returned by ArchiverUtils.getKoin().
     */
    override fun getKoin(): Koin = ArchiverUtils.getKoin()

    // Observers
    var idObserver: Observer<Long>? = null
    var secondIdObserver: Observer<Long>? = null
    /**
     * Shared by idObserver and secondIdObserver, so unbindObservers removes both of them from this
     * one source.
     */
    var idSource:LiveData<Long>? = null
    /**
     * Emits (playing, position) pairs. CsgAudioViewHolderObserver reads first as the play or pause
     * state, and second as a position in milliseconds for the binder.
     */
    var playbackData: LiveData<Pair<Boolean, Int>>? = null
    var playbackObserver: Observer<Pair<Boolean, Int>>? = null

    /**
     * Created once per holder from its own seek bar, play button and duration label.
     */
    val binder: CsgAudioViewBinder = CsgAudioViewBinder(progressBar, audioPlay, duration)

    /**
     * Colors are resolved once per holder from the application context, not from the view's
     * context.
     */
    val whiteColor: Int = ContextCompat.getColor(MainApplication.appContext, com.cellcrypt.voicecypherultra.R.color.white)
    val blackColor: Int = ContextCompat.getColor(MainApplication.appContext, com.cellcrypt.voicecypherultra.R.color.black)

    /**
     * A removal is skipped when its observer is null. The fields are not cleared afterwards, so a
     * second call removes the same observers again, and LiveData ignores that.
     */
    override fun unbindObservers() {
        /* Remove Observers*/
        idObserver?.let {
            idSource?.removeObserver(it)
        }
        secondIdObserver?.let {
            idSource?.removeObserver(it)
        }
        playbackObserver?.let {
            playbackData?.removeObserver(it)
        }
    }
}
