/*
 * Stand-in for paging 2's Kotlin extensions (paging-common-ktx / paging-runtime-ktx 2.x, not
 * served here): Config and toLiveData, handing on to paging-runtime 2.1.2's PagedList.Config and
 * LivePagedListBuilder.
 */
package androidx.paging

import androidx.lifecycle.LiveData

fun Config(
    pageSize: Int,
    prefetchDistance: Int = pageSize,
    enablePlaceholders: Boolean = true,
    initialLoadSizeHint: Int = pageSize * 3,
    maxSize: Int = PagedList.Config.MAX_SIZE_UNBOUNDED
): PagedList.Config = PagedList.Config.Builder()
    .setPageSize(pageSize)
    .setPrefetchDistance(prefetchDistance)
    .setEnablePlaceholders(enablePlaceholders)
    .setInitialLoadSizeHint(initialLoadSizeHint)
    .setMaxSize(maxSize)
    .build()

fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(config: PagedList.Config): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, config).build()
