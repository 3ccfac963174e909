/*
 * Builds little-endian byte payloads from a Calendar. One is a ten-byte date-time: a two-byte
 * year, then month, day, hour, minute, second, weekday, a fraction byte and the caller's
 * adjust-reason byte. The other is a two-byte pair of zone and DST offsets.
 */
package codec.time;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class TimeEncoder {
    public static byte[] encodeDateTime(Calendar calendar, byte adjustReason) {
        // Calendar months are zero-based, so January becomes 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
        int dayOfWeek;
        // Remaps the weekday so that Monday is 1 and Sunday is 7; Calendar numbers Sunday 1 and
        // Monday 2.
        if (calendarDay == Calendar.SUNDAY) {
            dayOfWeek = 7;
        } else{
            dayOfWeek = calendarDay - 1;
        }
        // This changes the caller's calendar, and the fraction byte is then computed from 750 ms:
        // 750 × 0.256 = 192.
        calendar.set(Calendar.MILLISECOND, 750);
        // Fractions of a second in 1/256 units.
        int fractions = (int) (calendar.get(Calendar.MILLISECOND) * 0.256F);
        byte[] encodedTime = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) calendar.get(Calendar.YEAR))
                .put((byte) month)
                .put((byte) calendar.get(Calendar.DAY_OF_MONTH))
                .put((byte) calendar.get(Calendar.HOUR_OF_DAY))
                .put((byte) calendar.get(Calendar.MINUTE))
                .put((byte) calendar.get(Calendar.SECOND))
                .put((byte) dayOfWeek)
                .put((byte) fractions)
                .put(adjustReason).array();
        return encodedTime;
    }

    // Offsets are encoded in 15-minute units.
    public static byte[] encodeTimeZone(Calendar trueTimeZone) {
        // Integer division truncates. +5:30 is 19,800,000 ms, which is 330 minutes and 22 units;
        // one hour of DST gives 4.
        int offset = ((trueTimeZone.get(Calendar.ZONE_OFFSET) / 1000) / 60) / 15;
        int dstOffset = ((trueTimeZone.get(Calendar.DST_OFFSET) / 1000) / 60) / 15;
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) offset)
                .put((byte) dstOffset)
                .array();
    }
}
