/*
 * LiveData observer that shows each new error string on one input field of a
 * CsgResetPasswordDialog. Index 0 targets the email layout and index 1 the private server layout.
 * The layout is looked up by id on every change, so it must exist in the dialog when a value
 * arrives; a missing view makes setErrorMessage fail with NullPointerException.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.soltavia.csg4.components.CsgOnboardingTextInputLayout;
import com.soltavia.csg4.modules.reset_pass.CsgResetPasswordDialog;
import com.prireto.sc3.R;

public final class ErrorMessageObserver<T> implements Observer<T> {
    public final int index;
    public final Object dialog;

    public ErrorMessageObserver(int index, Object dialog) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onChanged(T it) {
        int index = this.index;
        switch (index) {
            case 0:
                String message = (String) it;
                ((CsgOnboardingTextInputLayout) ((CsgResetPasswordDialog) this.dialog).findViewById(R.id.email_input_layout)).setErrorMessage(message);
                break;
            case 1:
                message = (String) it;
                ((CsgOnboardingTextInputLayout) ((CsgResetPasswordDialog) this.dialog).findViewById(R.id.private_server_input_layout)).setErrorMessage(message);
                break;
            default:
                // Indexes other than 0 and 1 throw NullPointerException.
                throw null;
        }
    }
}
