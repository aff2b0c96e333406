package com.soltavia.csg4.modules.export_backup

/** Keys of the export configuration that the steps collect and the information screen reads. */
enum class CsgExportBackupConstants {
    BACKUP_CONFIGURATION, EXPORT_OPTION, FILE_NAME, PASSWORD
}
