/*
 * LiveData observer for a CsgSignInActivity whose index picks the reaction. Index 0 finishes the
 * activity whatever value arrives, and index 1 opens a new CsgResetPasswordDialog seeded with the
 * received string.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.soltavia.csg4.modules.reset_pass.CsgResetPasswordDialog;
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity;

public final class SignInActivityObserver<T> implements Observer<T> {
    public final int index;
    public final Object activity;

    public SignInActivityObserver(int index, Object activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onChanged(T it) {
        int index = this.index;
        switch(index) {
            case 0:
                CsgSignInActivity signInActivity = (CsgSignInActivity)this.activity;
                signInActivity.finish();
                break;
            case 1:
                String value = (String)it;
                // A new dialog is built for every value, so two emissions show two dialogs.
                CsgResetPasswordDialog dialog = new CsgResetPasswordDialog((CsgSignInActivity)this.activity, value);
                dialog.show();
                break;
            default:
                // Other indexes throw NullPointerException.
                throw null;
        }
    }
}
