package com.soltavia.csg4.modules.messaging

/** Where an attachment is picked from in the conversation's attachment selector. */
enum class AttachmentSelectType {
    CAMERA,
    GALLERY,
    FILES
}
