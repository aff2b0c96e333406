/*
 * One selected column; alias overrides the property's aliasName in the rendered select list.
 */
package com.soltavia.csg4.typed_query

class SqlSelect(val property: SqlProperty) {
    var alias: String? = null

    fun alias(str: String) {
        alias = str
    }
}
