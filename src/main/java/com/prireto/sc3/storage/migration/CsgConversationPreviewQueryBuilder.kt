/*
 * Holds a mutable selection string and an ascending flag, and exposes static accessors returning
 * the TIMESTAMP_SORT, CONTENT and TYPE column names.
 */
package com.prireto.sc3.storage.migration

class CsgConversationPreviewQueryBuilder {
    @JvmField
    var selection = ""
    @JvmField
    var ascending = true

    companion object {
        @JvmStatic
        fun timestampSortColumn() = "TIMESTAMP_SORT"
        @JvmStatic
        fun contentColumn() = "CONTENT"
        @JvmStatic
        fun typeColumn() = "TYPE"
    }
}
