/*
 * A Kotlin DSL that collects a select statement into a Data holder and renders it as SQL text in
 * toString. The constructor's lambda runs with the query as receiver, so calls such as from,
 * select, innerJoin and where inside it fill data. select, the join methods and orderBy return
 * their part objects for further setup. toString walks data in a fixed clause order: select list,
 * from, joins, where, order by, limit, offset. Table names come from class simple names through
 * tableName.
 */
package com.soltavia.csg4.typed_query

import java.util.Locale
import kotlin.reflect.KClass

class TypedQuery(initialization: TypedQuery.() -> Unit) {
    /**
     * Shared mutable state, written by the builder methods and read only by toString.
     */
    class Data {
        var table: KClass<out Any>? = null
        var order: SqlOrder? = null

        var limit: Int? = null
        var offset: Int? = null

        var extraSelect: String? = null
        var extraCondition: String? = null

        val selects = ArrayList<SqlSelect>()
        val joins = ArrayList<SqlJoin>()
        /**
         * The root condition; each where call appends its argument to andConditions, so repeated
         * calls combine with and.
         */
        val where = SqlCondition()
    }

    val data = Data()

    /**
     * Must stay below the data declaration, since initializers run in textual order and the lambda
     * writes to data.
     */
    init { initialization() }

    fun setExtraSelect(str: String): TypedQuery {
        data.extraSelect = str
        return this
    }

    fun selectAll(vararg property: SqlProperty): TypedQuery {
        property.forEach { data.selects.add(SqlSelect(it)) }
        return this
    }

    /**
     * Returns the SqlSelect so the caller can set an alias.
     */
    fun select(property: SqlProperty) = SqlSelect(property).apply { data.selects.add(this) }

    /**
     * The caller must then set property or condition on the returned join, or toString throws.
     */
    fun innerJoin(table: KClass<out Any>)= SqlJoin(table, JoinType.INNER).apply { data.joins.add(this) }

    fun leftJoin(table: KClass<out Any>)=
        SqlJoin(table, JoinType.LEFT).apply { data.joins.add(this) }

    fun from(table: KClass<out Any>): TypedQuery {
        data.table = table
        return this
    }

    fun where(sqlCondition: SqlCondition) : TypedQuery {
        data.where.andConditions.add(sqlCondition)
        return this
    }

    fun createCondition(definition: SqlComparison): SqlCondition {
        val condition = SqlCondition()
        condition.andComparisons.add(definition)
        return condition
    }

    /**
     * Only one order is kept; a later call replaces the earlier one.
     */
    fun orderBy(property: SqlProperty): SqlOrder {
        val order = SqlOrder(property)
        data.order = order
        return order
    }

    fun offset(offset: Int) : TypedQuery {
        data.offset = offset
        return this
    }

    fun limit(limit: Int) : TypedQuery {
        data.limit = limit
        return this
    }

    // Turns a class name like ChatMessage into the table name CHAT_MESSAGE
    private fun tableName(table: KClass<out Any>): String {
        val builder = StringBuilder(table.java.simpleName)
        var i = 1
        // After an insert, i moves forward one extra step to pass the underscore. An underscore
        // only goes before a capital that follows a non-capital, so "URLParser" stays "URLPARSER".
        while (i < builder.length) {
            val previousUpperCase = Character.isUpperCase(builder[i - 1])
            if (Character.isUpperCase(builder[i]) && !previousUpperCase) {
                builder.insert(i, '_')
                i++
            }
            i++
        }
        // Locale.US keeps uppercasing independent of the device locale, such as the Turkish
        // dotless i.
        return builder.toString().toUpperCase(Locale.US)
    }

    override fun toString(): String {
        return with (data) {
            StringBuilder().append("select").append(" ").apply {

                var index = 0
                selects.forEach {
                    val alias = it.alias ?: it.property.aliasName
                    // A comma comes before every entry except the first, so two selects render as
                    // "A.x as A__x ,B.y as B__y ".
                    if (index == 0)
                    Unit else append(",")
                    append(it.property.qualifiedName).append(" ")
                    append("as").append(" ").append(alias).append(" ")
                    index++
                }

                extraSelect?.apply {
                    // The comma is needed only when columns have already been listed.
                    if (selects.isEmpty()) Unit else append(",")
                    append(this).append(" ")
                }

                append("from").append(" ")
                // from must have been called first; a null table throws here.
                append(tableName(table!!)).append(" ")

                // The enum name is written as is, giving for example "LEFT join".
                joins.forEach {join->
                    append(join.type.name).append(" ").append("join").append(" ")
                    append(tableName(join.table)).append(" ")
                    append("on").append(" ")
                    // A property join renders "prop = TABLE._id", matching the property to the
                    // joined table's _id column.
                    if (join.property != null) {
                        append(join.property!!.qualifiedName)
                            .append(" ")
                        append("=").append(" ")
                        append(tableName(join.table)).append(".")
                        append("_id").append(" ")
                    }
                    else join.condition?.let {condition ->
                        append(ConditionConverter.convertCondition(condition))
                            .append(" ")
                    } ?: throw Exception("Join without condition. Must define 'comparePrimaryKeyWith' or 'condition'")
                }

                // The where keyword appears if either the condition tree or extraCondition is
                // present.
                if (where.isEmpty() && extraCondition == null) Unit else  append("where").append(" ")
                // Skipping an empty tree avoids writing "()".
                if (where.isEmpty()) Unit
                else { append(ConditionConverter.convertCondition(where)).append(" ") }
                extraCondition?.apply {
                    // extraCondition is joined to the rendered tree with and; on its own it
                    // follows where directly.
                    if (where.isEmpty()) Unit else { append("and").append(" ")}
                    append(this).append(" ")
                }
                order?.let { order ->
                    append("order by")
                        .append(" ")
                        .append(order.property.qualifiedName)
                        .append(" ")

                    if (order.collateNoCase)
                        append("collate nocase")
                            .append(" ")

                    // The direction is always written when an order is set, defaulting to asc.
                    if (order.ascending) append("asc") else append("desc")
                    append(" ")
                }
                // Limit comes before offset, the order that SQLite's grammar expects.
                limit?.let {
                    append("limit")
                        .append(" ")
                        .append(it)
                        .append(" ")
                }
                offset?.let {
                    append("offset")
                        .append(" ")
                        .append(it)
                        .append(" ")
                }

            }.toString()
        }
    }
}
