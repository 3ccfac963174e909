/*
 * Checks that a password hash stored through AppPreferences equals DialogHelper.hash of the same
 * text, and differs when case or a trailing space changes.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    /** RegainAccessActivity compares the hash of what is typed with what AppPreferences stored. */
    @Test
    public void hashOfTheSameInputMatchesTheStoredValueAndOtherInputDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.setHashedPassword(context, DialogHelper.hashPassword("Secret123"));
        String stored = AppPreferences.getHashedPassword(context);

        // hashPassword and hash must give the same string for equal input, or a typed password
        // never matches the stored one.
        assertEquals(stored, DialogHelper.hash("Secret123"));
        assertNotEquals(stored, DialogHelper.hash("secret123"));
        assertNotEquals(stored, DialogHelper.hash("Secret123 "));
        // one-way: SHA-256, not the text itself
        assertEquals("2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b",
                DialogHelper.hash("secret"));
        // The stored value must not contain the password text.
        assertFalse(stored.contains("Secret123"));
    }
}
