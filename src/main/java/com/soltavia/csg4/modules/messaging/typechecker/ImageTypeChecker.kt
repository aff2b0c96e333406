/*
 * Treats an attachment as an image when its lower-cased name ends in ".jpg" or, failing that, its
 * MIME type starts with "image".
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType

class ImageTypeChecker : AttachmentTypeChecker {

    private val comparator = AttachmentInfoComparator("image", listOf(".jpg"))

    override val messageType = MessageType.IMAGE

    override fun matches(fileName: String, mimeType: String): Boolean {
        return comparator.hasMatchingExtension(fileName) || comparator.hasMatchingMimeType(mimeType)
    }
}
