/*
 * No-argument callback bound to one AddContactFragment that calls its openNavigation. invokeObject
 * passes through Kotlin0ListenerDefaults to invoke, and invoke calls onInvoke, so every entry
 * point runs openNavigation once and yields Unit.INSTANCE.
 */
package app.fragment.listener;

import callbacks.app.listener.Kotlin0ListenerDefaults;

import com.prireto.sc3.Kotlin0Listener;
import com.prireto.sc3.fragments.AddContactFragment;

import kotlin.Unit;

public final class AddContactFragmentListener implements Kotlin0Listener {
    private final AddContactFragment fragment;

    public AddContactFragmentListener(final AddContactFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInvoke() {
        this.fragment.openNavigation();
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
