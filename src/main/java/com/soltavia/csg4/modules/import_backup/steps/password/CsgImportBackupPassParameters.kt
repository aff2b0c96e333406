/*
 * Observable parameters for the password step, carrying the callback that receives the entered
 * password.
 */
package com.soltavia.csg4.modules.import_backup.steps.password

import com.soltavia.csg4.modules.base.CsgParameters

class CsgImportBackupPassParameters : CsgParameters<CsgImportBackupPassParameters>() {

    override fun notifyObserver() {
        observer?.onChanged(this)
    }

    lateinit var onFinishListener : (password: String) -> Unit
}
