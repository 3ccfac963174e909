/*
 * Checks that FloatFormatter formats and parses numbers in the default Locale, and that empty,
 * null or partly numeric text throws ParseException. Each test sets the default Locale itself and
 * restores it afterwards.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Value fields in the user's locale: German decimal comma, English decimal point. */
@RunWith(RobolectricTestRunner.class)
public class FloatFormatterTest {

    /**
     * Captured when JUnit creates the instance for a test, before that test changes the default.
     */
    private final Locale original = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Locale.setDefault changes the whole JVM, so later tests would otherwise run in GERMANY
        // or US.
        Locale.setDefault(original);
    }

    @Test
    public void formatsAndParsesInTheLocale() throws ParseException {
        Locale.setDefault(Locale.GERMANY);
        // 70 mg/dL converts to 3.9 mmol/L, printed with a comma; a whole value such as 70 prints
        // without decimals.
        assertEquals("3,9", FloatFormatter.format(GlucoseUnitConverter.toMmoll(70)));
        assertEquals("70", FloatFormatter.format(70));
        assertEquals(3.9f, FloatFormatter.parse("3,9"), 0f);
        // number keyboards often offer only '.'
        assertEquals(3.9f, FloatFormatter.parse("3.9"), 0f);
        assertEquals(4.5f, FloatFormatter.parse(FloatFormatter.format(4.5f)), 0f);

        Locale.setDefault(Locale.US);
        assertEquals("12.5", FloatFormatter.format(12.5f));
        // Surrounding spaces are accepted.
        assertEquals(12.5f, FloatFormatter.parse(" 12.5 "), 0f);
    }

    @Test
    public void emptyOrInvalidFieldThrowsParseException() {
        Locale.setDefault(Locale.GERMANY);
        // null must also throw ParseException: only that exception is caught, so any other ends
        // the test as an error.
        for (String text : new String[]{"", "   ", null, "3,9 mmol", "abc"}) {
            try {
                FloatFormatter.parse(text);
                fail("no ParseException for \"" + text + "\"");
            } catch (ParseException expected) {
                // the callers keep the form open
            }
        }
    }
}
