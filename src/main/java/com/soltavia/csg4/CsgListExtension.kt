package com.soltavia.csg4

/**
 * One step of a [CsgListExtender]: changes the list it is given in place.
 */
interface CsgListExtension<T> {
    fun modifyList(currentList: MutableList<T>)
}
