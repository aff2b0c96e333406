/*
 * Shows an observed error string under one sign-in field, with kind choosing username (0),
 * password (1) or private server (2). On every change onChanged finds that layout by id on the
 * activity and sets its error message.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.soltavia.csg4.components.CsgOnboardingTextInputLayout;
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity;
import com.prireto.sc3.R;

public final class SignInErrorObserver<T> implements Observer<T> {
    public final int kind;
    public final Object activity;

    @Override
    public final void onChanged(T t) {
        // Kinds outside 0 to 2 throw NullPointerException, and the value is cast to String, so the
        // observed data must carry strings or null.
        switch (kind) {
            case 0:
                String str = (String) t;
                ((CsgOnboardingTextInputLayout) ((CsgSignInActivity) activity).findViewById(R.id.username_input_layout)).setErrorMessage(str);
                break;
            case 1:
                ((CsgOnboardingTextInputLayout) ((CsgSignInActivity) activity).findViewById(R.id.password_input_layout)).setErrorMessage((String) t);
                break;
            case 2:
                ((CsgOnboardingTextInputLayout) ((CsgSignInActivity) activity).findViewById(R.id.private_server_input_layout)).setErrorMessage((String) t);
                break;
            default:
                throw null;
        }
    }

    public SignInErrorObserver(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
