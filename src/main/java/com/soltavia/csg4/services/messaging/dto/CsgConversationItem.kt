/*
 * Shared id, timestamps and millisecond time for every conversation entry.
 */
package com.soltavia.csg4.services.messaging.dto

import java.util.Date

interface CsgConversationItem {

    val id: Long

    val timestampCreated: Date

    val timestampSent: Date

    val timeMillis: Long
}
