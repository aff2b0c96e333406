/*
 * Serves contact items to the Paging library by position, reading the total count and each slice
 * from the contact service. The filter string is read again on every load. loadInitial picks a
 * start position from that count, delivers the first slice, and then reports through
 * initialFetchCallback whether the slice was empty. loadRange fetches later slices with the
 * current filter. The companion's create wraps a factory of these sources into paged-list LiveData
 * inside CsgPagedListMediatorLiveData.
 */
package com.soltavia.csg4.modules.contacts

import androidx.paging.DataSource
import androidx.paging.PagedList
import androidx.paging.PositionalDataSource
import androidx.paging.toLiveData
import com.soltavia.csg4.CsgPagedListMediatorLiveData
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.ContactServiceImpl

class CsgContactsDataSource(
    private val initialFetchCallback: (Boolean) -> Unit,
    private val fetchFilterString: () -> String?
) :
    PositionalDataSource<CsgContactItem>() {

    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<CsgContactItem>
    ) {

        val currentRange = fetchFilterString.invoke()
        val totalCount = (CsgProvider.contactService as ContactServiceImpl).countContacts(currentRange).toInt()
        // The Paging library derives the start index from the requested position, the page size
        // and totalCount, so the initial window stays inside the list.
        val position = PositionalDataSource.computeInitialLoadPosition(params, totalCount)
        // Caps the fetch at the list end; with totalCount 45, position 40 and 20 requested, only 5
        // items are read, and an empty result gives 0.
        val loadSize = Math.min(totalCount - position, params.requestedLoadSize)
        val contactList =
            (CsgProvider.contactService as ContactServiceImpl).getContacts(position, loadSize, currentRange)
        // Passing totalCount lets the paged list size itself to the full count before later ranges
        // arrive.
        callback.onResult(contactList, position, totalCount)

        // Fires after the result is delivered, with true when no contact matches the filter.
        initialFetchCallback.invoke(contactList.isEmpty())
    }

    override fun loadRange(
        params: LoadRangeParams,
        callback: LoadRangeCallback<CsgContactItem>
    ) {
        val contactList = (CsgProvider.contactService as ContactServiceImpl).getContacts(
            params.startPosition,
            params.loadSize,
            fetchFilterString.invoke()
        )
        callback.onResult(contactList)
    }

    companion object {

        fun create(
            listConfiguration: PagedList.Config,
            initialFetchCallback: (Boolean) -> Unit,
            fetchFilterString: () -> String?
        ): CsgPagedListMediatorLiveData<CsgContactItem> {
            // Paging calls create again after each invalidation, and every new source shares the
            // same two callbacks.
            val factory = object : DataSource.Factory<Int, CsgContactItem>() {
                override fun create(): DataSource<Int, CsgContactItem> {
                    return CsgContactsDataSource(
                        initialFetchCallback, fetchFilterString
                    )
                }
            }
            return CsgPagedListMediatorLiveData(factory.toLiveData(listConfiguration))
        }
    }

}
