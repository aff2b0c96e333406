/*
 * LiveData observer that copies each new string into an input field of a CsgResetPasswordDialog:
 * index 0 fills the email field and index 1 the private server field. It finds the
 * CsgOnboardingTextInputLayout by id on every change, takes its EditText, and writes the value
 * with setText.
 */
package unnamed;

import android.widget.EditText;

import androidx.lifecycle.Observer;

import com.soltavia.csg4.components.CsgOnboardingTextInputLayout;
import com.soltavia.csg4.modules.reset_pass.CsgResetPasswordDialog;
import com.prireto.sc3.R;

public final class ResetDialogFieldObserver<T> implements Observer<T> {
    public final int index;
    public final Object dialog;

    public ResetDialogFieldObserver(int index, Object dialog) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onChanged(T it) {
        int index = this.index;
        switch (index) {
            case 0:
                String value = (String)it;
                EditText editText = ((CsgOnboardingTextInputLayout)((CsgResetPasswordDialog)this.dialog).findViewById(R.id.email_input_layout)).getEditText();
                // getEditText can return null, in which case the value is dropped without error.
                if (editText != null) {
                    editText.setText(value);
                }
                break;
            case 1:
                value = (String)it;
                editText = ((CsgOnboardingTextInputLayout)((CsgResetPasswordDialog)this.dialog).findViewById(R.id.private_server_input_layout)).getEditText();
                if (editText != null) {
                    editText.setText(value);
                }
                break;
            default:
                // Indexes other than 0 and 1 throw NullPointerException.
                throw null;
        }
    }
}
