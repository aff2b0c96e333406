/*
 * Extends a message with an attachment status and a replaceable, nullable progress stream.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.lifecycle.LiveData
import com.prireto.sc3.storage.dao.DbAttachmentStatus

interface CsgAttachmentMessage : CsgMessage {

    var progress: LiveData<Long>?

    val attachmentStatus: DbAttachmentStatus
}
