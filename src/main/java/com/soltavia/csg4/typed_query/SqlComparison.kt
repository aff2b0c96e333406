/*
 * A mutable single predicate on one property, filled by SqlProperty builders and rendered by
 * ConditionConverter.
 */
package com.soltavia.csg4.typed_query

class SqlComparison(val property: SqlProperty) {
    var like = false
    var value: Any? = null
    var inList: List<*>? = null
    var positive = true

    fun isPositive() = positive
}
