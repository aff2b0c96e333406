package com.soltavia.csg4.modules.export_backup.steps.password

import com.soltavia.csg4.modules.base.CsgParameters

class CsgExportBackupPassParameters : CsgParameters<CsgExportBackupPassParameters>() {

    /** Gets the password and its confirmation. */
    var onFinishListener: ((String, String) -> Unit)? = null
}
