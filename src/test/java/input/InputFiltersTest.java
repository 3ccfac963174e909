/*
 * Each case types text at the end of a field through type, which hands the filter an insertion
 * range at the field's end and applies its answer. The cases pin each field's limits: mg/dL takes
 * at most three digits and no separator, and mmol/L takes two integer digits and one decimal.
 * Insulin takes one decimal and carbohydrates take two.
 */
package input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The value fields' filters: digits before and after the decimal separator. */
@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    /** The field's text after typing at its end. */
    private static String type(InputFilter filter, String field, String typed) {
        SpannableStringBuilder dest = new SpannableStringBuilder(field);
        // Insertion range is start and end both at dest.length(), which is typing at the end.
        CharSequence kept = filter.filter(typed, 0, typed.length(), dest, dest.length(), dest.length());
        // A null result means the filter keeps the typed text as it is; anything else replaces it,
        // so an empty string drops the keystroke.
        return kept == null ? field + typed : field + kept;
    }

    @Test
    public void integerDigitsAndDecimalPlacesPerField() {
        InputFilter mgdl = new MgdlLimitFilter();
        assertEquals("123", type(mgdl, "12", "3"));
        assertEquals("123", type(mgdl, "123", "4"));
        // mg/dL takes no separator, so "." is dropped.
        assertEquals("70", type(mgdl, "70", "."));

        InputFilter mmoll = new MmollLimitFilter();
        assertEquals("5,5", type(mmoll, "5", ",5"));
        assertEquals("5.5", type(mmoll, "5.5", "5"));
        // mmol/L allows two integer digits, so a third digit is dropped.
        assertEquals("33", type(mmoll, "33", "3"));

        InputFilter insulin = new DecimalInputFilter();
        assertEquals("12.5", type(insulin, "12", ".5"));
        assertEquals("12.5", type(insulin, "12.5", "5"));

        InputFilter carbohydrates = new CarbohydrateInputFilter();
        assertEquals("123.25", type(carbohydrates, "123", ".25"));
        assertEquals("1.25", type(carbohydrates, "1.25", "5"));
    }

    @Test
    public void onlyDigitsAndOneSeparator() {
        InputFilter insulin = new DecimalInputFilter();
        // A second separator is refused even when it is the other separator character.
        assertEquals("1.5", type(insulin, "1.5", ","));
        assertEquals("1", type(insulin, "1", "a"));
        // The whole typed chunk is dropped, the digit along with the minus sign.
        assertEquals("", type(insulin, "", "-1"));
    }

    @Test
    public void deletingIsAlwaysAllowed() {
        SpannableStringBuilder dest = new SpannableStringBuilder("12.5");
        // Removing the separator leaves 125, more digits than the dose allows: the watcher judges it.
        assertNull(new DecimalInputFilter().filter("", 0, 0, dest, 2, 3));
    }
}
