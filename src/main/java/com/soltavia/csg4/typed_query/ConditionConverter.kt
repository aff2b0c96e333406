/*
 * Renders SqlComparison and SqlCondition trees into SQL text fragments. TypedQuery passes its
 * where and join conditions through here, and nested conditions recurse back into
 * convertCondition.
 */
package com.soltavia.csg4.typed_query

import net.sqlcipher.DatabaseUtils

object ConditionConverter {
    fun convertComparison(comparison: SqlComparison): String {
        // The checks run in order, so a non-null inList wins over like, and like wins over the
        // null test; for example notEqualTo(null) gives "is not".
        val operator = when {
            comparison.inList != null -> "in"
            comparison.like -> "like"
            comparison.value == null -> if (comparison.isPositive()) "is" else "is not"
            else -> if (comparison.isPositive()) "=" else "!="
        }

        val inList = comparison.inList
        val value = comparison.value
        val stringValue = when {
            inList != null -> inList.joinToString(prefix = "(", postfix = ")") {
                // String items are quoted and escaped by sqlEscapeString, and other items use
                // toString, so [1, "a"] becomes "(1, 'a')".
                if (it is String) DatabaseUtils.sqlEscapeString(it) else it.toString()
            }
            value == null -> "null"
            value is String -> DatabaseUtils.sqlEscapeString(value)
            // A property value compares two columns and is rendered by its qualified name without
            // quoting.
            value is SqlProperty -> value.qualifiedName
            else -> value.toString()
        }

        return listOf(comparison.property.qualifiedName, operator, stringValue)
            .joinToString(" ")
    }

    fun convertCondition(condition: SqlCondition): String {
        val strings = ArrayList<String>()

        val andStringComparisons = condition.andConditions
            .map { convertCondition(it) } + condition.andComparisons.map { convertComparison(it) }
        if (andStringComparisons.isNotEmpty()) {
            strings.add(andStringComparisons.joinToString(" and "))
        }

        val orStringComparisons = condition.orConditions
            .map { convertCondition(it) } + condition.orComparisons.map { convertComparison(it) }
        if (orStringComparisons.isNotEmpty()) {
            strings.add(orStringComparisons.joinToString(" or "))
        }

        // And-items are joined by " and ", and that group is joined to the or-items by " or ", so
        // a and b plus or c give "(a and b or c)"; an empty condition gives "()".
        return "(${strings.joinToString(" or ")})"
    }
}
