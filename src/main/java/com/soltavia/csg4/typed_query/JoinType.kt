/*
 * Join kinds; TypedQuery writes the constant name before "join".
 */
package com.soltavia.csg4.typed_query

enum class JoinType {
    INNER,
    LEFT,
    RIGHT
}
