package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

/**
 * The views every message bubble has, which CsgConversationCommonBinder binds: the tail on the
 * incoming (left) and outgoing (right) side, the bubble, its time, status, sender and selection.
 */
interface CsgMessageViewHolder {
    val bubbleLeft: ImageView
    val bubbleRight: ImageView
    val bubbleProfile: View
    val timestamp: TextView
    val layoutHolder: ViewGroup
    val baseLayout: ViewGroup
    val statusIcon: ImageView
    val memberName: TextView
    val profileInitial: TextView
    val profileAvatar: ImageView
    val layoutBackground: View
    val selectionView: CheckBox

    /** Detaches what the holder observes before its view shows another item. */
    fun unbindObservers()
}
