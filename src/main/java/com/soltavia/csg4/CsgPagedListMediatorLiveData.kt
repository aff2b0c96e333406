package com.soltavia.csg4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.paging.PagedList

/**
 * Extends the @param data{LiveData<PagedList<T>>} with the ability to invalidate its data source.
 * When the data source is already invalidated, the next paged list that arrives is invalidated instead.
 */
class CsgPagedListMediatorLiveData<T>(data: LiveData<PagedList<T>>) :
    MediatorLiveData<PagedList<T>>() {
    private var refreshPending = false

    init {
        // Observe the paged list data
        addSource(
            data,
        ) { pagedList ->
            if (refreshPending) {
                // This list came from a source that was already invalid when the refresh was
                // requested. It is dropped and its source invalidated, so the next list replaces
                // it.
                refreshPending = false
                pagedList.dataSource.invalidate()
            } else {
                value = pagedList
            }
        }
    }

    fun invalidateSource() {
        // Either add a flag for when the refresh should occur or invalidate the dataSource directly
        // if it is not invalidated yet
        if (value?.dataSource?.isInvalid == true) {
            refreshPending = true
        } else {
            value?.dataSource?.invalidate()
        }
    }
}
