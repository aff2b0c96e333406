/*
 * Message holder contract that adds the download progress circle, download icon and warning icon
 * of attachment rows.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.widget.ImageView
import com.mivozo.progresscircula.ProgressCircula

interface CsgAttachmentViewHolder : CsgMessageViewHolder {
    val downloadProgress: ProgressCircula
    val downloadIcon: ImageView
    val warningIcon: ImageView
}
