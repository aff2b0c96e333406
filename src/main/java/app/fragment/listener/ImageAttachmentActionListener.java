/*
 * Lets a caller that holds a Kotlin0Listener trigger the export of one fragment's image
 * attachment. invokeObject hands off to Kotlin0ListenerDefaults, which calls invoke, which calls
 * onInvoke, so each path reaches the fragment once and returns Unit.INSTANCE.
 */
package app.fragment.listener;

import callbacks.app.listener.Kotlin0ListenerDefaults;

import com.prireto.sc3.Kotlin0Listener;
import com.prireto.sc3.fragments.ImageAttachmentViewFragment;

import kotlin.Unit;

/**
 * Callback that runs exportAttachmentData on the ImageAttachmentViewFragment it holds.
 */
public final class ImageAttachmentActionListener implements Kotlin0Listener {
    private final ImageAttachmentViewFragment fragment;

    public ImageAttachmentActionListener(final ImageAttachmentViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInvoke() {
        this.fragment.exportAttachmentData();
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
