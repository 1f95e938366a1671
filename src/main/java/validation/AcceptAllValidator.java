/*
 * Validator whose check always passes, so validate only clears any error shown on the field.
 */
package validation;

import com.google.android.material.textfield.TextInputLayout;

public class AcceptAllValidator extends InputValidator {
    public AcceptAllValidator(TextInputLayout inputLayout) {
        super(inputLayout);
    }

    @Override
    protected boolean isValid(CharSequence text) {
        return true;
    }
}
