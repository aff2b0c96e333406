/*
 * Butter Knife Unbinder whose unbind does nothing; the private constructor makes INSTANCE the only
 * object.
 */
package app.unbinding;

import butterknife.Unbinder;

public final class NoOpUnbinder implements Unbinder {
    public static final NoOpUnbinder INSTANCE = new NoOpUnbinder();

    private NoOpUnbinder() {
    }

    @Override
    public void unbind() {
        // no-op
    }

}
