/*
 * Passes text whose length is at least the minimum, so with a minimum of 6 the text "abc" fails
 * and "abcdef" passes.
 */
package validation;

import com.google.android.material.textfield.TextInputLayout;

import com.lanrizo.theorytest.moto.R;

public class MinLengthValidator extends InputValidator {
    private int minLength;

    public MinLengthValidator(TextInputLayout inputLayout, int minLength) {
        super(inputLayout);
        this.minLength = minLength;
        // minLength both picks the plural form and fills the message's placeholder.
        invalidError = inputLayout.getResources().getQuantityString(R.plurals.min_length_error, this.minLength, this.minLength);
    }

    @Override
    protected boolean isValid(CharSequence text) {
        return text.length() >= minLength;
    }
}
