/*
 * Runnable that sets the static flag DebouncingOnClickListener.enabled back to true; it holds no
 * state, and INSTANCE is the only object.
 */
package butterknife.internal;

public final class DebounceResetRunnable implements Runnable {
    public static final DebounceResetRunnable INSTANCE = new DebounceResetRunnable();

    private DebounceResetRunnable() {
    }

    @Override
    public final void run() {
        DebouncingOnClickListener.enabled = true;
    }

}
