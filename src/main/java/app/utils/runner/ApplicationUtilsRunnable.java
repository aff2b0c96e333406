/*
 * Runnable that exits the application through the CsgApplicationUtils it was given, so the exit
 * can be passed wherever a Runnable is expected.
 */
package app.utils.runner;

import com.soltavia.csg4.utils.CsgApplicationUtils;

public final class ApplicationUtilsRunnable implements Runnable {
    private final CsgApplicationUtils utils;

    public ApplicationUtilsRunnable(final CsgApplicationUtils utils) {
        this.utils = utils;
    }

    @Override
    public final void run() {
        this.utils.exitApplication();
        // the call above never returns normally
        throw null;
    }

}
