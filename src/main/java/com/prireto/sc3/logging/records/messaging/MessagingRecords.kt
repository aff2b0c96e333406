/*
 * Data classes, one per messaging event, each holding only the values that event logs. As
 * Recordable they reach the log through the toString that Kotlin generates for data classes, which
 * lists every property by name.
 */
package com.prireto.sc3.logging.records.messaging

import com.prireto.sc3.logging.records.Recordable

// The messaging events written to the app's log.

data class ReceivedListOfMessagesRecord(val count: Int) : Recordable

data class ReceivedMessageRecord(val guid: String?, val receipt: String?, val mimeType: String?) : Recordable

data class AllMessagesReceivedRecord(val time: Long = System.currentTimeMillis()) : Recordable

data class SyncStateChangedRecord(val from: Any?, val to: Any?) : Recordable

data class SentMessageRecord(val tag: String?, val guid: String?) : Recordable

data class PutStatusRequestRecord(val guid: String?, val status: Any?) : Recordable

data class SetStatusMessageRecord(val status: Any?, val guid: String?) : Recordable
