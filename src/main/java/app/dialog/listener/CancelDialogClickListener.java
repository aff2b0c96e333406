/*
 * Dialog button handler that cancels the dialog it was clicked in, whichever button was pressed;
 * the private constructor leaves INSTANCE as the only object.
 */
package app.dialog.listener;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    public static final CancelDialogClickListener INSTANCE = new CancelDialogClickListener();

    private CancelDialogClickListener() {
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }

}
