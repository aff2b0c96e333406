/*
 * LiveData observer that writes each new string into one input field of a CsgSignInActivity, with
 * the index choosing the field: 0 private server, 1 username, 2 password. On each change it looks
 * the layout up by id, takes its EditText and calls setText, so the field shows the latest value
 * pushed to it.
 */
package unnamed;

import android.widget.EditText;

import androidx.lifecycle.Observer;

import com.soltavia.csg4.components.CsgOnboardingTextInputLayout;
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity;
import com.prireto.sc3.R;

public final class SignInFieldObserver<T> implements Observer<T> {
    public final int index;
    public final Object activity;

    public SignInFieldObserver(int index, Object activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onChanged(T it) {
        int index = this.index;
        switch (index) {
            case 0:
                String value = (String)it;
                EditText editText = ((CsgOnboardingTextInputLayout)((CsgSignInActivity)this.activity).findViewById(R.id.private_server_input_layout)).getEditText();
                // getEditText may return null; in that case the update is skipped silently.
                if (editText != null) {
                    editText.setText(value);
                }
                break;
            case 1:
                value = (String)it;
                editText = ((CsgOnboardingTextInputLayout)((CsgSignInActivity)this.activity).findViewById(R.id.username_input_layout)).getEditText();
                if (editText != null) {
                    editText.setText(value);
                }
                break;
            case 2:
                value = (String)it;
                editText = ((CsgOnboardingTextInputLayout)((CsgSignInActivity)this.activity).findViewById(R.id.password_input_layout)).getEditText();
                if (editText != null) {
                    editText.setText(value);
                }
                break;
            default:
                // Indexes outside 0 to 2 throw NullPointerException.
                throw null;
        }
    }
}
