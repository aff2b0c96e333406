package com.soltavia.csg4.services.message

/**
 * The message service: the member the storage tells of stored or changed calls, by item id.
 */
interface CsgMessageService {
    fun notifyMessageItemEvent(event: CsgMessageItemEvent, itemId: Long?)
}
