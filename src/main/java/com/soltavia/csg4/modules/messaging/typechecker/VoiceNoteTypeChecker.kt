/*
 * Treats an attachment as a voice note only when its lower-cased name ends in "_vn.m4a"; the MIME
 * type is ignored, and the comparator has no MIME prefix.
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType

class VoiceNoteTypeChecker : AttachmentTypeChecker {

    private val comparator = AttachmentInfoComparator(null, listOf("_vn.m4a"))

    override val messageType = MessageType.VOICE_NOTE

    override fun matches(fileName: String, mimeType: String): Boolean {
        return comparator.hasMatchingExtension(fileName)
    }
}
