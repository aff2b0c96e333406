/*
 * Function that maps an Int to whether it is above zero, so zero and negative inputs give false.
 * Kinds 0 and 1 compute the same result and are reached through the FIRST and SECOND instances.
 */
package unnamed

import androidx.arch.core.util.Function

/**
 * Maps an Int to whether it is greater than zero
 */
class PositiveIntFunction<I, O>(val kind: Int) :
    Function<Any?, Any?> {

    override fun apply(input: Any?): Any? {
        return when (kind) {
            0 -> {
                input as Int
                input > 0
            }
            1 -> {
                input as Int
                input > 0
            }
            else -> throw NullPointerException()
        }
    }

    companion object {
        @JvmField
        val FIRST: PositiveIntFunction<Any, Any?> = PositiveIntFunction(0)

        @JvmField
        val SECOND: PositiveIntFunction<Any, Any?> = PositiveIntFunction(1)
    }
}
