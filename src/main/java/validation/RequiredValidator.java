/*
 * Fails empty text with the given message; since emptyError stays null, empty text reaches isValid
 * rather than the empty check.
 */
package validation;

import com.google.android.material.textfield.TextInputLayout;

public class RequiredValidator extends InputValidator {
    public RequiredValidator(TextInputLayout inputLayout, String errorFieldRequired) {
        super(inputLayout);
        invalidError = errorFieldRequired;
    }

    @Override
    protected boolean isValid(CharSequence text) {
        return text != null && text.length() > 0;
    }
}
