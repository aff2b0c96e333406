/*
 * Treats an attachment as video only by a MIME type starting with "video"; the name is ignored,
 * and the comparator has no extension list.
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType

class VideoTypeChecker : AttachmentTypeChecker {

    private val comparator = AttachmentInfoComparator("video", null)

    override val messageType = MessageType.VIDEO

    override fun matches(fileName: String, mimeType: String): Boolean {
        return comparator.hasMatchingMimeType(mimeType)
    }
}
