/*
 * Carries the call history state that the fragment reads: the paged record data, the empty flag
 * and the row callbacks. The lateinit fields throw if configure reads them before they are
 * assigned.
 */
package com.soltavia.csg4.modules.call_history

import com.soltavia.csg4.CsgPagedListMediatorLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.call.CsgCallRecord

class CsgCallHistoryParameters: CsgParameters<CsgCallHistoryParameters>() {
    lateinit var callRecordData : CsgPagedListMediatorLiveData<CsgCallRecord>

    var empty = false

    lateinit var filterListener: (String?) -> Unit

    lateinit var profileClickListener: (Long) -> Unit

    lateinit var callClickListener: (String) -> Unit

    lateinit var deleteClickListener: (CsgCallRecord) -> Unit
}
