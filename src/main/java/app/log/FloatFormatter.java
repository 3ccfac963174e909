package app.log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Number text of the value fields (glucose, insulin, carbohydrates, limits) in the current
 * locale: "3,9" in German, "3.9" in English.
 */
public final class FloatFormatter {

    /** Values are shown with at most this many decimals (a mmol/L value has one). */
    private static final int MAX_FRACTION_DIGITS = 2;

    private FloatFormatter() {
    }

    /**
     * Formats with the locale's decimal separator, no grouping and at most two decimals, trailing
     * zeros dropped: 70f gives "70", 3.9f gives "3,9" in German.
     */
    public static String format(float value) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
        format.setRoundingMode(RoundingMode.HALF_UP);
        // Float.toString gives the shortest decimal of the float (3.9, not 3.9000000953...).
        return format.format(new BigDecimal(Float.toString(value)));
    }

    /**
     * Parses a value field. The locale's decimal separator is expected; the other one of '.' and
     * ',' is taken as well, because many number keyboards offer only '.'. Surrounding spaces are
     * ignored.
     *
     * @throws ParseException for null, empty or blank text, or text that is not one whole number
     */
    public static float parse(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            throw new ParseException("No value", 0);
        }
        String trimmed = text.trim();
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        format.setGroupingUsed(false);
        format.setParseBigDecimal(true);
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        char separator = symbols.getDecimalSeparator();
        String normalized = trimmed.replace('.', separator).replace(',', separator);
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(normalized, position);
        if (number == null || position.getIndex() != normalized.length()) {
            int errorIndex = position.getErrorIndex() >= 0 ? position.getErrorIndex() : position.getIndex();
            throw new ParseException("Not a number: " + text, errorIndex);
        }
        return number.floatValue();
    }
}
