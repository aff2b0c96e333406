/*
 * Pairs a message's id with its type and read integer values.
 */
package com.soltavia.csg4.services.message

data class CsgMessageReference(
    val id: Long,
    val type: Int,
    val read: Int
)
