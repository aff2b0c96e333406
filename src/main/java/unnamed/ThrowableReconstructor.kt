/*
 * Rebuilds a throwable through a reflective constructor, keeping the original as cause. The action
 * code picks the constructor's parameters: message and cause, message only, cause only, or none.
 */
package unnamed

import java.lang.reflect.Constructor
import kotlin.jvm.internal.Lambda

class ThrowableReconstructor(val action: Int, val constructor: Any) : Lambda<Throwable?>(1), (Throwable) -> Throwable? {
    override fun invoke(cause: Throwable): Throwable? {
        // Checked before the try, so an unknown code throws instead of being caught and turned
        // into null.
        if (action !in 0..3) throw NullPointerException()
        // Any failure while building the new throwable yields null
        return try {
            val ctor = constructor as Constructor<*>
            when (action) {
                0 -> ctor.newInstance(cause.message, cause) as Throwable
                // initCause throws IllegalStateException if the new instance already has a cause,
                // and the catch turns that into null.
                1 -> (ctor.newInstance(cause.message) as Throwable).apply { initCause(cause) }
                2 -> ctor.newInstance(cause) as Throwable
                else -> (ctor.newInstance() as Throwable).apply { initCause(cause) }
            }
        } catch (e: Throwable) {
            null
        }
    }
}
