/*
 * A single order-by term, ascending by default, with optional case-insensitive collation added
 * through withCollateNoCase.
 */
package com.soltavia.csg4.typed_query

class SqlOrder(val property: SqlProperty) {
    var collateNoCase = false
    var ascending = true

    fun setAscending() {
        ascending = true
    }

    fun withCollateNoCase(): SqlOrder {
        collateNoCase = true
        return this
    }
}
