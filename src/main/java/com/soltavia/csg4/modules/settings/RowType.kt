package com.soltavia.csg4.modules.settings

/** The kinds of rows in the settings list; the ordinal is the adapter's view type. */
enum class RowType {
    BUTTON,
    SEPARATOR
}
