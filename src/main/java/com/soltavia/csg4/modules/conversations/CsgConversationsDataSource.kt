/*
 * Pages conversations by position from the conversation service, reading the filter string afresh
 * at each load. The initial load fixes the total and start, then reports whether its first page is
 * empty; range loads fetch further slices. The companion's factory makes a new source each time
 * the paged list needs one.
 */
package com.soltavia.csg4.modules.conversations

import androidx.paging.DataSource
import androidx.paging.PagedList
import androidx.paging.PositionalDataSource
import androidx.paging.toLiveData

import com.soltavia.csg4.CsgPagedListMediatorLiveData
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversation

import kotlin.math.min

class CsgConversationsDataSource(
        private val initialFetchCallback: (Boolean) -> Unit,
        private val fetchFilterString: () -> String?): PositionalDataSource<CsgConversation>() {

    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<CsgConversation>) {
        val searchFilter = fetchFilterString.invoke()
        // The cast requires the service to be a ConversationServiceImpl; any other type throws
        // ClassCastException.
        val total = (CsgProvider.conversationService as ConversationServiceImpl).count(searchFilter).toInt()
        val position = computeInitialLoadPosition(params, total)
        // Caps the page at the rows left: total 30, position 20 and requested 20 give 10.
        val loadSize = min(total - position, params.requestedLoadSize)
        val data = (CsgProvider.conversationService as ConversationServiceImpl).fetch(loadSize, position, searchFilter)
        callback.onResult(data, position, total)
        // Runs after the result is delivered; true means nothing matched the filter.
        initialFetchCallback.invoke(data.isEmpty())
    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<CsgConversation>) {
        val data = (CsgProvider.conversationService as ConversationServiceImpl).fetch(params.loadSize, params.startPosition, fetchFilterString.invoke())
        callback.onResult(data)
    }

    companion object {
        fun create(listConfiguration: PagedList.Config, initialFetchCallback: (Boolean) -> Unit, fetchFilterString: () -> String?) = CsgPagedListMediatorLiveData(object: DataSource.Factory<Int, CsgConversation>() {
            override fun create() = CsgConversationsDataSource(initialFetchCallback, fetchFilterString)
        }.toLiveData(listConfiguration))
    }
}
