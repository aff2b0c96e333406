/*
 * One-argument callback that forwards a new connection state to a BaseActivity. invokeObject goes
 * through Kotlin1ListenerDefaults to invoke, invoke calls onInvoke and returns Unit.INSTANCE, so
 * every path reaches onConnectionStateChanged once.
 */
package app.signalling.listener;

import callbacks.app.listener.Kotlin1ListenerDefaults;

import com.soltavia.csg4.services.signalling.CsgConnectionState;
import com.prireto.sc3.Kotlin1Listener;
import com.prireto.sc3.activities.BaseActivity;

import kotlin.Unit;

public final class ConnectionStateListener implements Kotlin1Listener {
    private final BaseActivity activity;

    public ConnectionStateListener(final BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInvoke(final Object state) {
        // An argument that is not a CsgConnectionState throws ClassCastException here, before the
        // activity is reached.
        this.activity.onConnectionStateChanged((CsgConnectionState) state);
    }

    @Override
    public Object invokeObject(final Object state) {
        return Kotlin1ListenerDefaults.invokeObject(this, state);
    }

    @Override
    public Unit invoke(final Object state) {
        onInvoke(state);
        return Unit.INSTANCE;
    }

}
