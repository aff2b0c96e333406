package com.soltavia.csg4.modules.export_backup.steps.export_type

import com.soltavia.csg4.modules.base.CsgParameters

class CsgExportBackupTypeParameters : CsgParameters<CsgExportBackupTypeParameters>() {

    /** Gets the id of the checked radio button. */
    var onFinishListener: ((Int) -> Unit)? = null
}
