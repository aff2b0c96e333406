package com.soltavia.csg4.modules.contact_select

/**
 * One row of the contact picker; [selected] follows the user's choice.
 */
class CsgContactSelect(
    val contactId: Long,
    val uid: String,
    val displayName: String,
    val alias: String,
    val photo: String?,
    val photoKey: ByteArray?,
    var selected: Boolean = false
)
