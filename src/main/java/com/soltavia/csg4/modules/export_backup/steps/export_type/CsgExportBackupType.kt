/*
 * Lists the two kinds of content a backup export can hold.
 */
package com.soltavia.csg4.modules.export_backup.steps.export_type

enum class CsgExportBackupType {
    CONTACTS_ONLY,
    CONTACTS_AND_MESSAGES;

    companion object {
        fun fromName(type: String): CsgExportBackupType {
            // Any other string, including an empty one, gives CONTACTS_AND_MESSAGES.
            return if (type == CONTACTS_ONLY.name) CONTACTS_ONLY else CONTACTS_AND_MESSAGES
        }
    }
}
