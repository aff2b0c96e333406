/*
 * androidx Function mapping a CsgBackupStatus to a boxed Boolean. The two shared constants differ
 * only by index: MATCHES_RUNNING (0) yields true exactly for RUNNING, and NOT_RUNNING (1) yields
 * true for every other status, null included.
 */
package unnamed;

import androidx.arch.core.util.Function;

import com.soltavia.csg4.services.backup.CsgBackupStatus;

public final class BackupRunningStateFunction<I, O> implements Function {
    public final int index;

    public static final BackupRunningStateFunction NOT_RUNNING = new BackupRunningStateFunction(1);

    public static final BackupRunningStateFunction MATCHES_RUNNING = new BackupRunningStateFunction(0);

    public BackupRunningStateFunction(int index) {
        this.index = index;
    }

    @Override
    public final Object apply(Object input) {
        int index = this.index;
        boolean result = false;
        switch (index) {
            case 0:
                result = (CsgBackupStatus) input == CsgBackupStatus.RUNNING;
                break;
            case 1:
                result = (CsgBackupStatus) input != CsgBackupStatus.RUNNING;
                break;
            // Other indexes throw NullPointerException; the two constants use 0 and 1.
            default:
                throw null;
        }
        return result;
    }

}
