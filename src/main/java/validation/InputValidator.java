/*
 * validate runs an optional empty check, then the subclass check, and writes the matching error or
 * an empty error string onto the TextInputLayout, returning whether the text passed.
 */
package validation;

import com.google.android.material.textfield.TextInputLayout;

public class InputValidator {
    protected TextInputLayout inputLayout;
    protected String invalidError = "";
    /**
     * This is null by default, which skips the empty check and sends empty text to isValid.
     */
    protected String emptyError;

    public InputValidator(TextInputLayout inputLayout) {
        this.inputLayout = inputLayout;
    }

    public boolean validate(CharSequence text) {
        if (emptyError != null && (text == null || text.length() == 0)) {
            inputLayout.setError(emptyError);
            return false;
        }
        boolean isValid = isValid(text);
        if (isValid) {
            inputLayout.setError("");
            return true;
        }
        inputLayout.setError(invalidError);
        return false;
    }

    // subclasses supply the actual check
    protected boolean isValid(CharSequence text) {
        throw null;
    }
}
