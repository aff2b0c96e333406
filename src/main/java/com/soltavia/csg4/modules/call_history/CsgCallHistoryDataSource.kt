/*
 * Loads call records by list position for paging, filtered by whatever string fetchFilterString
 * returns at the moment of each load. loadInitial counts the matching records, chooses a start
 * position, fetches the first page and reports the total so the list can be sized. It then tells
 * initialFetchCallback whether that page is empty. loadRange fetches later pages. The companion's
 * create wraps a factory of these sources into observable paged data.
 */
package com.soltavia.csg4.modules.call_history

import androidx.paging.DataSource
import androidx.paging.PagedList
import androidx.paging.PositionalDataSource
import androidx.paging.toLiveData
import com.soltavia.csg4.CsgPagedListMediatorLiveData
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.call.CsgCallRecord
import com.soltavia.csg4.services.message.CallRecordLoader
import com.soltavia.csg4.services.message.MessageServiceImpl
import kotlin.math.min

class CsgCallHistoryDataSource(val initialFetchCallback: (Boolean) -> Unit, val fetchFilterString: () -> String) : PositionalDataSource<CsgCallRecord>() {
    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<CsgCallRecord>) {
        val filterString = fetchFilterString()
        val messageService = CsgProvider.messageService as MessageServiceImpl
        val loader = CallRecordLoader(messageService.storageAgent.callDao.database, filterString = filterString)
        // A count of zero gives position 0 and a load size of 0, so an empty result is delivered
        // with a total of 0.
        val totalCount = loader.count().toInt()
        // The requested start is clamped so a page fits inside the total. For example, with
        // totalCount 30 and a requested size of 20, position 20 gives a loadSize of min(10, 20) =
        // 10.
        val position = computeInitialLoadPosition(params, totalCount)
        val loadSize = min(totalCount - position, params.requestedLoadSize)

        val result = (CsgProvider.messageService as MessageServiceImpl).fetchCallRecords(position, loadSize, filterString)

        // Passing totalCount lets the paged list size itself to every matching record and leave
        // unloaded rows null until loadRange fills them.
        callback.onResult(result, position, totalCount)

        // This runs after the result is delivered. It receives true when nothing matches, for
        // example when the filter excludes every record.
        initialFetchCallback(result.isEmpty())
    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<CsgCallRecord>) {
        val callRecords = (CsgProvider.messageService as MessageServiceImpl).fetchCallRecords(params.startPosition, params.loadSize, fetchFilterString())
        callback.onResult(callRecords)
    }

    companion object {
        fun create(listConfiguration: PagedList.Config, initialFetchCallback: (Boolean) -> Unit, fetchFilterString: () -> String): CsgPagedListMediatorLiveData<CsgCallRecord> {
            // The factory builds a new source on every call, because an invalidated data source is
            // discarded and paging asks the factory for a replacement.
            val factory = object : DataSource.Factory<Int, CsgCallRecord>() {
                override fun create(): DataSource<Int, CsgCallRecord> {
                    return CsgCallHistoryDataSource(initialFetchCallback, fetchFilterString)
                }
            }
            return CsgPagedListMediatorLiveData(factory.toLiveData(config = listConfiguration))
        }
    }
}
