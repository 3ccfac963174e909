package input;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a value field to a decimal number: at most {@code integerDigits} digits before the decimal
 * separator and {@code fractionDigits} after it. Both '.' and ',' count as the separator, as
 * FloatFormatter.parse takes both; with no fraction digits no separator is allowed. Typing or
 * pasting that would break this is dropped; deleting is always allowed (the field's watcher then
 * judges what is left). The no-arg filter is the insulin dose field's: two digits and one decimal.
 */
public class DecimalInputFilter implements InputFilter {

    private final int integerDigits;
    private final int fractionDigits;

    public DecimalInputFilter() {
        this(2, 1);
    }

    protected DecimalInputFilter(int integerDigits, int fractionDigits) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (start == end) {
            return null;
        }
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Rejected: the replaced part of the field stays as it was.
        return accepts(result) ? null : dest.subSequence(dstart, dend);
    }

    private boolean accepts(String text) {
        int integers = 0;
        int fractions = 0;
        boolean separator = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == ',') {
                if (separator || fractionDigits == 0) {
                    return false;
                }
                separator = true;
            } else if (c >= '0' && c <= '9') {
                if (separator ? ++fractions > fractionDigits : ++integers > integerDigits) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }
}
