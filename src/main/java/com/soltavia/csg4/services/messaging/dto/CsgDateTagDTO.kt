/*
 * Conversation item whose time and id both come from timestampCreated.
 */
package com.soltavia.csg4.services.messaging.dto

import java.util.Date

data class CsgDateTagDTO(
    override val timestampCreated: Date,
    override val timestampSent: Date
) : CsgConversationItem {

    override val timeMillis: Long = timestampCreated.time
    /**
     * A creation time of 1000 ms gives id 1000.
     */
    override val id: Long = timeMillis
}
