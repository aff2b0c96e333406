/*
 * Maps an Int input to whether it is greater than zero, as a lifecycle mapping function. Both
 * kinds behave the same, so 3 gives true while 0 and -2 give false.
 */
package unnamed

import androidx.arch.core.util.Function

class PositiveIntMapper<I, O> constructor(val kind: Int): Function<I, O> {
    override fun apply(input: I): O {
        @Suppress("UNCHECKED_CAST")
        return when (kind) {
            // A non-Int input throws ClassCastException.
            0 -> (input as Int > 0) as O
            1 -> (input as Int > 0) as O

            else -> throw NullPointerException()
        }
    }

    companion object {
        @JvmField val POSITIVE_CHECK = PositiveIntMapper<Any, Any>(0)
        @JvmField val POSITIVE_CHECK_ALT = PositiveIntMapper<Any, Any>(1)
    }
}
