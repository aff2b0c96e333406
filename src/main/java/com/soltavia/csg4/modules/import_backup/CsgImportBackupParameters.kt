/*
 * Carries the import screen's steps, completion callback and finish flag from the presenter to the
 * activity, whose observer receives the whole object.
 */
package com.soltavia.csg4.modules.import_backup

import androidx.fragment.app.Fragment

import com.soltavia.csg4.modules.base.CsgParameters

class CsgImportBackupParameters : CsgParameters<CsgImportBackupParameters>() {

    lateinit var stepsList: List<Fragment>
    var finishRequested = false

    lateinit var completeClickListener: () -> Unit

    override fun notifyObserver() {
        observer?.onChanged(this)
    }
}
