/*
 * Keeps the text view for a notification row, looked up once when the holder is created.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prireto.sc3.R.id

/**
 * Notification tag
 */
class CsgNotificationMessageHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tagMessage: TextView = view.findViewById(id.tag_message)
}
