package com.prireto.sc3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A Kotlin function of no argument written in Java: onInvoke does the work, invoke returns Unit and
 * invokeObject returns invoke's result (see callbacks.app.listener.Kotlin0ListenerDefaults).
 */
public interface Kotlin0Listener extends Function0<Unit> {
    void onInvoke();

    Object invokeObject();
}
