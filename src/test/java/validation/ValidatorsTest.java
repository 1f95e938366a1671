/*
 * Checks the field validators: each returns whether the text passes and writes its message as the
 * TextInputLayout's error, which the tests read back as a string.
 */
package validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import com.google.android.material.textfield.TextInputLayout;
import com.lanrizo.theorytest.moto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private TextInputLayout newLayout() {
        // TextInputLayout needs an AppCompat or Material theme, so the application context is
        // wrapped in AppTheme.
        return new TextInputLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
    }

    private static String error(TextInputLayout layout) {
        CharSequence error = layout.getError();
        // Turns a missing error into null so assertions can compare strings.
        return error == null ? null : error.toString();
    }

    @Test
    public void emailValidatorTellsEmptyBadAndGoodApart() {
        TextInputLayout layout = newLayout();
        EmailValidator validator = new EmailValidator(layout);

        // Empty and malformed addresses get different messages.
        assertFalse(validator.validate(""));
        assertEquals("Enter your e-mail address", error(layout));

        assertFalse(validator.validate("rider@"));
        assertEquals("Enter a valid e-mail address", error(layout));

        assertTrue(validator.validate("rider@example.org"));
        // A valid address clears the error, which may read back as null or as empty text.
        assertTrue(error(layout) == null || error(layout).isEmpty());
    }

    @Test
    public void requiredMinLengthAndAcceptAllApplyTheirOwnRules() {
        TextInputLayout layout = newLayout();
        // null counts as missing, and the validator's own message is shown.
        assertFalse(new RequiredValidator(layout, "Required").validate(null));
        assertEquals("Required", error(layout));

        MinLengthValidator minLength = new MinLengthValidator(layout, 6);
        // Three characters fail; exactly six pass, so the limit is inclusive.
        assertFalse(minLength.validate("abc"));
        assertEquals("Enter at least 6 characters", error(layout));
        assertTrue(minLength.validate("abcdef"));

        // AcceptAllValidator passes even empty text.
        assertTrue(new AcceptAllValidator(layout).validate(""));
    }
}
