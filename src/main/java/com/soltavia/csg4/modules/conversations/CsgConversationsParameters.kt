/*
 * Carries the conversations screen's state and callbacks: an empty flag, listeners for filter,
 * clicks, scrolling and moves, the paged data and a refresh event.
 */
package com.soltavia.csg4.modules.conversations

import com.soltavia.csg4.CsgPagedListMediatorLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.conversation.CsgConversation
import com.hadilq.liveevent.LiveEvent

class CsgConversationsParameters: CsgParameters<CsgConversationsParameters>() {
    var isEmpty = false
    /**
     * Each lateinit callback must be set before configure reads it, or access throws.
     */
    lateinit var filterListener: (String?) -> Unit
    lateinit var profileClickListener: (Long) -> Unit
    lateinit var conversationClickListener: (Long) -> Unit
    lateinit var itemLongClickListener: (Long) -> Unit
    lateinit var scrollListener: (Boolean) -> Unit
    lateinit var onItemMoved: (Int) -> Unit
    lateinit var conversationData: CsgPagedListMediatorLiveData<CsgConversation>
    var refreshEvent = LiveEvent<Boolean>()
}
