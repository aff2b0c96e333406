/*
 * androidx Function that turns a CsgBackupStatus into a Boolean, chosen by index. MATCHES_RUNNING
 * (0) answers whether the status is RUNNING, and NOT_RUNNING (1) answers the opposite. For
 * example, a RUNNING input gives true from MATCHES_RUNNING and false from NOT_RUNNING; the boolean
 * is autoboxed on return.
 */
package unnamed;

import androidx.arch.core.util.Function;

import com.soltavia.csg4.services.backup.CsgBackupStatus;

public final class BackupRunningFunction<I, O> implements Function {
    public final int index;

    public static final BackupRunningFunction NOT_RUNNING = new BackupRunningFunction(1);
    public static final BackupRunningFunction MATCHES_RUNNING = new BackupRunningFunction(0);

    public BackupRunningFunction(int index) {
        this.index = index;
    }

    @Override
    public final Object apply(Object input) {
        int index = this.index;
        boolean result = false;
        switch (index) {
            case 0:
                // A null input compares unequal here, so it gives false in case 0 and true in case
                // 1.
                result = (CsgBackupStatus) input == CsgBackupStatus.RUNNING;
                break;
            case 1:
                result = (CsgBackupStatus) input != CsgBackupStatus.RUNNING;
                break;
            default:
                // Other indexes throw NullPointerException when apply runs.
                throw null;
        }
        return result;
    }

}
