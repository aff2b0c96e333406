package com.soltavia.csg4.typed_query

/**
 * When the field name do not match the column name we can create a custom property with custom name
 */
class CustomSqlProperty(customName: String) : SqlProperty(0, Any::class.java, customName, false, customName, null)
