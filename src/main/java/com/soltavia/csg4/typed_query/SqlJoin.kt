/*
 * Join target and kind; TypedQuery needs either property, compared with the joined table's _id, or
 * condition, or rendering throws.
 */
package com.soltavia.csg4.typed_query

import kotlin.reflect.KClass

class SqlJoin(val table: KClass<out Any>, val type: JoinType) {
    var condition: SqlCondition? = null
    var property: SqlProperty? = null

    fun condition(cond: SqlCondition) {
        condition = cond
    }
}
