/*
 * Holds one item's read flag, produced per row by CsgMessageMinimalInfoLoader.
 */
package com.soltavia.csg4.services.messaging.loader

data class CsgMessageMinimalInfo(
    val read : Boolean
)
