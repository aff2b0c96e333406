package callbacks.app.listener;

import com.prireto.sc3.Kotlin1Listener;

import kotlin.Unit;

// Shared bodies of the invoke methods of Kotlin1Listener implementations.
public final class Kotlin1ListenerDefaults {
    /**
     * Passes value through to invoke unchanged and returns its result.
     */
    public static Object invokeObject(Kotlin1Listener listener, Object value) {
        return listener.invoke(value);
    }

    /**
     * Runs onInvoke with value, then always returns Unit.INSTANCE.
     */
    public static Unit invoke(Kotlin1Listener listener, Object value) {
        listener.onInvoke(value);
        return Unit.INSTANCE;
    }
}
