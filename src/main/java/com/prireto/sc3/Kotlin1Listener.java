package com.prireto.sc3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A Kotlin function of one argument written in Java: onInvoke does the work, invoke returns Unit
 * and invokeObject returns invoke's result (see callbacks.app.listener.Kotlin1ListenerDefaults).
 */
public interface Kotlin1Listener<T> extends Function1<T, Unit> {
    void onInvoke(T value);

    Object invokeObject(T value);
}
