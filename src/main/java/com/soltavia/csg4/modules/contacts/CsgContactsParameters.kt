/*
 * Holds what the contacts fragment reads: the paged contact LiveData, view visibility flags and
 * the row and menu listeners. Every lateinit field must be assigned before configure reads it, or
 * access throws UninitializedPropertyAccessException. The two add listeners are nullable and may
 * stay unset.
 */
package com.soltavia.csg4.modules.contacts

import com.soltavia.csg4.CsgPagedListMediatorLiveData
import com.soltavia.csg4.modules.base.CsgParameters

class CsgContactsParameters : CsgParameters<CsgContactsParameters>() {

    lateinit var contactData: CsgPagedListMediatorLiveData<CsgContactItem>

    var hasContacts: Boolean = false
    var darkLayoutVisible: Boolean = false
    /**
     * Defaults to true, unlike the other two flags.
     */
    var addMenuVisible: Boolean = true
    lateinit var filterListener: (String?) -> Unit
    lateinit var profileClickListener: (Long) -> Unit
    lateinit var conversationClickListener: (Long) -> Unit
    lateinit var itemLongClickListener: (CsgContactItem) -> Unit
    lateinit var callClickListener: (String) -> Unit
    lateinit var infoClickListener: (CsgContactItem) -> Unit
    var addContactClickListener: (() -> Unit)? = null
    var createGroupClickListener: (() -> Unit)? = null
    lateinit var addMenuListener: (Boolean) -> Unit

}
