package com.soltavia.csg4.services.messaging.dto

import java.util.Date

/**
 * Represents the placeholder for the “New messages” tag in the list of conversation items.
 */
class CsgNewMessageTagDTO(
    override val timestampCreated: Date,
    override val timestampSent: Date,
) : CsgConversationItem {
    /**
     * Gets the item time in milliseconds.
     * Returns [Long.MAX_VALUE].
     */
    override val timeMillis: Long = Long.MAX_VALUE

    /**
     * Gets the UI item identifier.
     * Returns [Long.MAX_VALUE].
     */
    override val id = Long.MAX_VALUE
}
