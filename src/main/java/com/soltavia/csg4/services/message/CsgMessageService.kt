package com.soltavia.csg4.services.message

/**
 * The message service: told by the storage of stored or changed items by id (an event without an
 * item, such as ALL_MESSAGES_DELETED, goes to the type listeners), and the call records.
 */
interface CsgMessageService {
    fun notifyMessageItemEvent(event: CsgMessageItemEvent, itemId: Long?)

    fun setMessageItemEventListener(event: CsgMessageItemEvent, listener: (Long) -> Unit)
    fun removeMessageItemEventListener(event: CsgMessageItemEvent, listener: (Long) -> Unit)
    fun setMessageItemTypeEventListener(event: CsgMessageItemEvent, listener: (Boolean) -> Unit)
    fun removeMessageItemTypeEventListener(event: CsgMessageItemEvent, listener: (Boolean) -> Unit)
}
