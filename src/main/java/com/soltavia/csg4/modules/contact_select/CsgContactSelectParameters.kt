/*
 * Carries the contact-select screen's state and the presenter's callbacks. The lateinit list and
 * lambdas must be set before the activity binds them. updateContact forwards a single-row refresh
 * to the observing activity.
 */
package com.soltavia.csg4.modules.contact_select

import android.content.Intent
import com.soltavia.csg4.modules.base.CsgParameters

class CsgContactSelectParameters : CsgParameters<CsgContactSelectParameters>() {
    var isEmpty = false
    lateinit var filterListener: (String?) -> Unit
    lateinit var contactList: List<CsgContactSelect>
    lateinit var selectListener: (CsgContactSelect) -> Unit
    lateinit var deselectListener: (CsgContactSelect) -> Unit
    lateinit var confirmListener: () -> Unit
    var resultIntent: Intent? = null

    /**
     * Does nothing unless the observer is a CsgContactSelectActivity. It only redraws the
     * contact's row and leaves contactList unchanged.
     */
    fun updateContact(contact: CsgContactSelect) {
        val activity = this.observer
        if (activity != null && activity is CsgContactSelectActivity) {
            activity.removeContact(contact)
        }
    }
}
