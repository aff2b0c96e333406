package com.soltavia.csg4.modules.export_backup.steps.backup_location

import com.soltavia.csg4.modules.base.CsgParameters

class CsgExportBackupLocationParameters : CsgParameters<CsgExportBackupLocationParameters>() {

    var location: String? = null

    /** Gets the file name typed, if any. */
    lateinit var onFinishListener: (String?) -> Unit
}
