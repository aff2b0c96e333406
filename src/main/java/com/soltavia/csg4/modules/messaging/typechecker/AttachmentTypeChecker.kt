/*
 * Pairs a MessageType with a file-name and MIME-type test that recognises it.
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType

interface AttachmentTypeChecker {

    val messageType: MessageType

    fun matches(fileName: String, mimeType: String): Boolean
}
