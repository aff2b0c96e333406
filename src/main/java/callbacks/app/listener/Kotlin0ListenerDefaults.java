package callbacks.app.listener;

import com.prireto.sc3.Kotlin0Listener;

import kotlin.Unit;

// Shared bodies of the invoke methods of Kotlin0Listener implementations.
public final class Kotlin0ListenerDefaults {
    /**
     * Goes through invoke, so the result is whatever that implementation returns.
     */
    public static Object invokeObject(Kotlin0Listener listener) {
        return listener.invoke();
    }

    /**
     * Runs onInvoke for its side effect and always returns Unit.INSTANCE.
     */
    public static Unit invoke(Kotlin0Listener listener) {
        listener.onInvoke();
        return Unit.INSTANCE;
    }
}
