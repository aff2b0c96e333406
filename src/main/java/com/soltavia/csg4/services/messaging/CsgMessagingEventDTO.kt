/*
 * Pairs one conversation id with a list of item ids.
 */
package com.soltavia.csg4.services.messaging

data class CsgMessagingEventDTO(
    val itemId: List<Long>,
    val conversationId: Long
)
