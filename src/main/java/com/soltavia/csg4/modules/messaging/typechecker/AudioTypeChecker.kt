/*
 * Treats an attachment as audio when its MIME type starts with "audio" or its lower-cased name
 * ends with an entry of FileConstant.audioExtensions; the MIME test runs first.
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.constants.FileConstant
import com.prireto.sc3.modules.messaging.MessageType

class AudioTypeChecker : AttachmentTypeChecker {

    private val comparator = AttachmentInfoComparator("audio", FileConstant.audioExtensions)

    override val messageType = MessageType.AUDIO

    override fun matches(fileName: String, mimeType: String): Boolean {
        return comparator.hasMatchingMimeType(mimeType) || comparator.hasMatchingExtension(fileName)
    }
}
