/*
 * Formats a millisecond duration as signed text such as +1d1h1m1s1ms and prints it to a
 * PrintWriter, optionally right-aligned to a fixed width. formatDuration splits the value into
 * units and writes each one with appendUnit into a single static char buffer. Before that, it uses
 * digitsWidth to work out how many leading spaces the padding needs. Because that buffer is
 * shared, printPadded holds lock across both formatting and copying into a String.
 */
package app.util;

import java.io.PrintWriter;

public final class DurationFormatter {

    /**
     * Guards buffer; every formatting call goes through printPadded while holding this lock.
     */
    private static final Object lock = new Object();
    /**
     * Reused by every call and replaced with a larger array when a wider padding length is
     * requested.
     */
    private static char[] buffer = new char[24];

    // Writes the digits of value followed by unit; when forced, pads with zeros to numOfDigits digits.
    private static int appendUnit(char[] buffer, int value, char unit, int offset, boolean force, int numOfDigits) {
        int numOfDigits_;

        if (force || value > 0) {
            final int startOffset = offset;

            // 48 is the character code of '0', so adding a digit from 0 to 9 yields its character.
            numOfDigits_ = 48;

            // Hundreds digit, written when padding to three digits or when the value needs it.
            if ((force && numOfDigits >= 3) || value > 99) {
                int tmp = value / 100;

                buffer[offset++] = (char) (tmp + numOfDigits_);

                value -= tmp * 100;
            }

            // Tens digit, also written once a hundreds digit exists so that 105 keeps its inner
            // zero; value 7 forced to two digits gives "07".
            if ((force && numOfDigits >= 2) || value > 9 || offset != startOffset) {
                int tmp = value / 10;

                buffer[offset++] = (char) (tmp + numOfDigits_);

                value -= tmp * 10;
            }

            numOfDigits_ += value;

            buffer[offset++] = (char) numOfDigits_;
            buffer[offset++] = unit;
        }

        return offset;
    }

    /**
     * Predicts how many characters appendUnit writes for the same value and flags: the digit count
     * plus minWidth for the unit letters, or 0 for an unforced unit that is skipped. For example,
     * digitsWidth(5, 1, true, 2) is 3, matching "05h".
     */
    private static int digitsWidth(int value, int minWidth, boolean force, int maxWidth) {
        int result;

        if (value <= 99 && (!force || maxWidth < 3)) {
            if (value <= 9 && (!force || maxWidth < 2)) {
                if (!force && value <= 0) {
                    return 0;
                }

                result = minWidth + 1;
            } else {
                result = minWidth + 2;
            }
        } else {
            result = minWidth + 3;
        }

        return result;
    }

    // Formats the duration into the shared buffer, right-aligned to length when length is not 0.
    private static int formatDuration(long duration, int length) {
        int buffIndex;
        int marginLen;
        boolean hasWhiteSpace;
        int sign;
        int days, hours, minutes, seconds, millis;

        if (buffer.length < length) {
            buffer = new char[length];
        }

        // Local reference taken after any resize.
        final char[] buffer = DurationFormatter.buffer;

        // Zero prints as a lone '0', with no sign or units, right-aligned to length.
        if (duration == 0) {
            buffIndex = 0;

            while (buffIndex < length - 1) {
                buffer[buffIndex++] = ' ';
            }

            buffer[buffIndex] = '0';

            return buffIndex + 1;
        }

        if (duration > 0) {
            sign = '+';
        } else {
            sign = '-';

            duration = -duration;
        }

        // Splits off the millisecond remainder and the whole seconds, then peels days, hours and
        // minutes off the seconds in turn; 90061001 gives 1 d, 1 h, 1 m, 1 s and 1 ms.
        millis = (int) (duration % 1000);
        seconds = (int) Math.floor(duration / 1000);

        if (seconds > 86400) {
            days = seconds / 86400;
            seconds -= days * 86400;
        } else {
            days = 0;
        }

        if (seconds > 3600) {
            hours = seconds / 3600;
            seconds -= hours * 3600;
        } else {
            hours = 0;
        }

        if (seconds > 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        } else {
            minutes = 0;
        }

        hasWhiteSpace = length != 0;

        buffIndex = 0;

        // Measures the text to come, forcing each unit once an earlier one exists just as the
        // append calls below do, adds 1 for the sign and fills the rest of length with spaces.
        if (hasWhiteSpace) {
            int pos = digitsWidth(days, 1, false, 0);
            int pos2 = pos + digitsWidth(hours, 1, pos > 0, 2);
            int pos3 = pos2 + digitsWidth(minutes, 1, pos2 > 0, 2);
            int pos4 = pos3 + digitsWidth(seconds, 1, pos3 > 0, 2);
            int offset = pos4 + digitsWidth(millis, 2, true, pos4 > 0 ? 3 : 0) + 1;

            while (offset++ < length) {
                buffer[buffIndex++] = ' ';
            }
        }

        buffer[buffIndex++] = (char) sign;

        final int start = buffIndex;
        // With padding, units after the first are zero-filled to two digits and milliseconds to
        // three; unpadded output uses only the digits needed.
        marginLen = length != 0 ? 1 : 0;

        // Days are never forced; each later unit is forced once anything follows the sign.
        buffIndex = appendUnit(buffer, days, 'd', buffIndex, false, 0);
        buffIndex = appendUnit(buffer, hours, 'h', buffIndex, buffIndex != start, marginLen != 0 ? 2 : 0);
        buffIndex = appendUnit(buffer, minutes, 'm', buffIndex, buffIndex != start, marginLen != 0 ? 2 : 0);
        buffIndex = appendUnit(buffer, seconds, 's', buffIndex, buffIndex != start, marginLen != 0 ? 2 : 0);
        buffIndex = appendUnit(buffer, millis, 'm', buffIndex, true, marginLen != 0 && buffIndex != start ? 3 : 0);

        // Completes the "ms" suffix whose 'm' appendUnit wrote.
        buffer[buffIndex++] = 's';

        return buffIndex;
    }

    public static void printDuration(long duration, long startTime, PrintWriter writer) {
        // A zero duration prints as "--"; otherwise the time elapsed since startTime is formatted.
        if (duration == 0) {
            writer.print("--");
        } else {
            printPadded(duration - startTime, writer, 0);
        }
    }

    public static void printDuration(long duration, PrintWriter writer) {
        printPadded(duration, writer, 0);
    }

    public static void printPadded(long duration, PrintWriter printWriter, int size) {
        int length;

        synchronized (lock) {
            // Formatting and copying both stay inside the lock because every call overwrites the
            // static buffer.
            length = formatDuration(duration, size);
            printWriter.print(new String(buffer, 0, length));
        }
    }
}
