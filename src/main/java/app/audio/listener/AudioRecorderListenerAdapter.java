/*
 * Adapts an AudioRecorderListener to the no-argument Kotlin0Listener callback. invokeObject goes
 * through Kotlin0ListenerDefaults to invoke, and invoke calls onInvoke, so each entry point makes
 * one onRecorderEvent call on the wrapped listener.
 */
package app.audio.listener;

import callbacks.app.listener.Kotlin0ListenerDefaults;

import com.prireto.sc3.Kotlin0Listener;
import com.prireto.sc3.audio.AudioRecorderListener;

import kotlin.Unit;

public final class AudioRecorderListenerAdapter implements Kotlin0Listener {
    private final AudioRecorderListener listener;

    public AudioRecorderListenerAdapter(final AudioRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onInvoke() {
        this.listener.onRecorderEvent();
    }

    @Override
    public Object invokeObject() {
        return Kotlin0ListenerDefaults.invokeObject(this);
    }

    @Override
    public Unit invoke() {
        onInvoke();
        return Unit.INSTANCE;
    }

}
