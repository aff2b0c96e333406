package com.soltavia.csg4

/**
 * Extends a list by each item of the @property extensions in order from the index 0
 *
 * Each extension item can be used as a modifying pipe which modifies the list passed in into
 * a new list which will then be passed through the next extension item.
 *
 * The list should only ever be modified in the extensions scope.
 */
class CsgListExtender<T>(private val extensions: List<CsgListExtension<T>>) {
    fun extend(currentList: List<T>): List<T> {
        // The input list is copied and never changed. Every extension mutates this same copy, in
        // list order.
        val modifiableList = currentList.toMutableList()
        extensions.forEach {
            it.modifyList(modifiableList)
        }
        return modifiableList
    }
}
