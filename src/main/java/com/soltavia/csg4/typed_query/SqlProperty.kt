/*
 * A column reference that builds SqlComparison objects, each builder returning a fresh comparison.
 * qualifiedName and aliasName give the forms used in expressions and as select aliases.
 */
package com.soltavia.csg4.typed_query

open class SqlProperty(
    val index: Int,
    val type: Class<*>,
    name: String,
    nullable: Boolean,
    val columnName: String,
    val tableName: String?
) {
    /**
     * With tableName "USER" and columnName "id" this is "USER.id"; without a table it is just
     * "id".
     */
    val qualifiedName
        get() = if (tableName != null) "$tableName.$columnName" else columnName

    /**
     * Uses a double underscore separator, for example "USER__id", and serves as the default select
     * alias.
     */
    val aliasName
        get() = if (tableName != null) tableName.plus("__").plus(columnName) else columnName


    /** The resulting expression will use untyped where clauses */
    fun equalTo(value: Any?) = SqlComparison(this).apply {
        this.positive = true
        this.value = value
    }

    fun notEqualTo(value: Any?) = SqlComparison(this).apply {
        this.positive = false
        this.value = value
    }

    fun like(str: String) = SqlComparison(this).apply {
        this.like = true
        this.value = str
    }

    fun inList(isInlist: List<*>) = SqlComparison(this).apply {
        this.inList = isInlist
    }

}
