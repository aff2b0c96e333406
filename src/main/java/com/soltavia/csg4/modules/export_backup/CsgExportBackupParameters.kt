/*
 * Export screen state that its steps share: the step fragments, a finish flag, and a completion
 * callback that must be set before it is read.
 */
package com.soltavia.csg4.modules.export_backup

import androidx.fragment.app.Fragment

import com.soltavia.csg4.modules.base.CsgParameters

class CsgExportBackupParameters : CsgParameters<CsgExportBackupParameters>() {

    lateinit var stepsList: List<Fragment>
    var shouldFinish = false

    lateinit var completeClickListener: () -> Unit
}
