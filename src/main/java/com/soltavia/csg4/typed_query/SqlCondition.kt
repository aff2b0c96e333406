/*
 * A tree of comparisons and nested conditions, split into and-groups and or-groups.
 * ConditionConverter renders it recursively, and TypedQuery checks isEmpty before it writes a
 * where clause.
 */
package com.soltavia.csg4.typed_query

class SqlCondition {
    var andComparisons: MutableList<SqlComparison> = ArrayList()
    var orComparisons: MutableList<SqlComparison> = ArrayList()

    var andConditions: MutableList<SqlCondition> = ArrayList()
    var orConditions: MutableList<SqlCondition> = ArrayList()

    fun addOrComparison(sqlWhere: SqlComparison): SqlCondition {
        orComparisons.add(sqlWhere)
        return this
    }

    fun isEmpty(): Boolean {
        return andComparisons.isEmpty() && orComparisons.isEmpty() &&
                andConditions.isEmpty() && orConditions.isEmpty()
    }
}
