package com.soltavia.csg4.services.attachment

/** The app's attachments as its screens and send requests see them. */
interface CsgAttachmentService {
    /** The stored attachment with this id. */
    fun getAttachment(id: Long): CsgAttachment

    /** Whether a file of this name is a recorded voice note. */
    fun isVoiceNote(fileName: String): Boolean

    /** Encrypts the plain file at path into a new .enc file: its path and key; null on failure. */
    fun getAttachmentEncodedDataForUnencriptedFile(path: String): CsgAttachmentDataResult?
}
