/*
 * Shows an observed error string under one sign-up field, chosen by kind: first name (0), last
 * name (1), account (2), password (3), verify password (4) or private server (5). On each change
 * onChanged casts the value to String, finds the layout by id on the activity and sets its error
 * message.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.soltavia.csg4.components.CsgOnboardingTextInputLayout;
import com.soltavia.csg4.modules.sign_up.CsgSignUpActivity;
import com.prireto.sc3.R;

public final class SignUpErrorObserver<T> implements Observer<T> {
    public final int kind;
    /**
     * Cast to CsgSignUpActivity on every change, so the field views are looked up afresh each time
     * rather than cached.
     */
    public final Object activity;

    @Override
    public final void onChanged(T t) {
        String str;
        switch (kind) {
            case 0:
                str = (String) t;
                ((CsgOnboardingTextInputLayout) ((CsgSignUpActivity) activity).findViewById(R.id.first_name_input_layout)).setErrorMessage(str);
                return;
            case 1:
                str = (String) t;
                ((CsgOnboardingTextInputLayout) ((CsgSignUpActivity) activity).findViewById(R.id.last_name_input_layout)).setErrorMessage(str);
                return;
            case 2:
                str = (String) t;
                ((CsgOnboardingTextInputLayout) ((CsgSignUpActivity) activity).findViewById(R.id.account_input_layout)).setErrorMessage(str);
                return;
            case 3:
                str = (String) t;
                ((CsgOnboardingTextInputLayout) ((CsgSignUpActivity) activity).findViewById(R.id.password_input_layout)).setErrorMessage(str);
                return;
            case 4:
                str = (String) t;
                ((CsgOnboardingTextInputLayout) ((CsgSignUpActivity) activity).findViewById(R.id.verify_password_input_layout)).setErrorMessage(str);
                return;
            case 5:
                str = (String) t;
                ((CsgOnboardingTextInputLayout) ((CsgSignUpActivity) activity).findViewById(R.id.private_server_input_layout)).setErrorMessage(str);
                return;
            // Any kind below 0 or above 5 throws NullPointerException on the first change.
            default:
                throw null;
        }
    }

    public SignUpErrorObserver(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
