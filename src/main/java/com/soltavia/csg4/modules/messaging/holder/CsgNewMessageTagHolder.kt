package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Unread tag
 */
class CsgNewMessageTagHolder(view: View) : RecyclerView.ViewHolder(view)
