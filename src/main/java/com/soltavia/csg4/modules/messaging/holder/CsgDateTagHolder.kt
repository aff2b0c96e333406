/*
 * RecyclerView holder for a date separator row, exposing only its tag_date text view.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prireto.sc3.R

class CsgDateTagHolder(view: View) : RecyclerView.ViewHolder(view) {
    val dateTag: TextView = view.findViewById(R.id.tag_date)
}
