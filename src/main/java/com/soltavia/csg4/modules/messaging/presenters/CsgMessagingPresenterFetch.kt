/*
 * Loads list data by calling fetch on the presenter's list data source.
 */
package com.soltavia.csg4.modules.messaging.presenters

suspend fun fetchListData(presenter: CsgMessagingPresenter) {
    val dataSource = listDataSourceOf(presenter)
    dataSource.fetch()
}
