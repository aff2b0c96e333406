/*
 * Holds the file step's state (the presenter's two callbacks, the chosen file name and the
 * selection flag) and pushes it to any attached observer.
 */
package com.soltavia.csg4.modules.import_backup.steps.file

import com.soltavia.csg4.modules.base.CsgParameters

class CsgImportBackupFileParameters : CsgParameters<CsgImportBackupFileParameters>() {

    lateinit var onChooseFileClick: () -> Unit
    lateinit var onFinishListener: () -> Unit

    var fileName: String = ""
    var fileSelected = false

    override fun notifyObserver() {
        observer?.onChanged(this)
    }

}
