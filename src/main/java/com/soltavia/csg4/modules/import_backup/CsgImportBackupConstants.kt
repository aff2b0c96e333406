package com.soltavia.csg4.modules.import_backup

/** Keys of the import configuration that the steps collect and the information screen reads. */
enum class CsgImportBackupConstants {
    BACKUP_CONFIGURATION, FILE, PASSWORD
}
