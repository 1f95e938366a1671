/*
 * Checks the field against the platform email pattern, which must match the whole text.
 */
package validation;

import android.util.Patterns;

import com.google.android.material.textfield.TextInputLayout;

import com.lanrizo.theorytest.moto.R;

public class EmailValidator extends InputValidator {
    public EmailValidator(TextInputLayout inputLayout) {
        super(inputLayout);
        // Setting emptyError makes validate show the empty-email message for empty text before the
        // pattern runs.
        invalidError = inputLayout.getResources().getString(R.string.invalid_email_error);
        emptyError = inputLayout.getResources().getString(R.string.empty_email_error);
    }

    @Override
    protected boolean isValid(CharSequence emailText) {
        return Patterns.EMAIL_ADDRESS.matcher(emailText).matches();
    }
}
