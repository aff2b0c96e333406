/*
 * Matches a file name against configured suffixes and a MIME type against a configured prefix,
 * lower-casing only the input; either check throws when its setting is null.
 */
package com.soltavia.csg4.modules.messaging.typechecker

class AttachmentInfoComparator(
    private val mimeType: String?,
    private val extensions: List<String>?
) {

    fun hasMatchingExtension(fileName: String): Boolean {
        val extsList = extensions ?: throw IllegalStateException("No file extension list was configured")
        return extsList.any { fileName.toLowerCase().endsWith(it) }
    }

    fun hasMatchingMimeType(fileMimeType: String): Boolean {
        val type = mimeType ?: throw IllegalStateException("No mimeType was configured")
        return fileMimeType.toLowerCase().startsWith(type)
    }
}
