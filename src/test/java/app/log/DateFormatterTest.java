/*
 * Checks that every day-formatting method of DateFormatter gives the ISO day, yyyy-MM-dd, of the
 * local calendar day, for a time near midnight and for its truncated start.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The day of the evaluation path GET /evaluation/<day>-<days>. */
@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {

    @Test
    public void evaluationPathDayIsIsoDateOfTheLocalDay() {
        // GregorianCalendar counts months from 0, so 4 is May; 23:59:30 must still format as May
        // 1.
        long lateEvening = new GregorianCalendar(2024, 4, 1, 23, 59, 30).getTimeInMillis();
        long startOfDay = DateFormatter.truncateToDay(lateEvening);

        // truncateToDay must give local midnight, as this three-field calendar does.
        assertEquals(new GregorianCalendar(2024, 4, 1).getTimeInMillis(), startOfDay);
        assertEquals("2024-05-01", DateFormatter.formatDate(startOfDay));
        assertEquals("2024-05-01", DateFormatter.formatDate(lateEvening));
        // the names the evaluation screens use give the same day
        assertEquals("2024-05-01-30", DateFormatter.formatDay(startOfDay) + "-30");
        assertEquals("2024-05-01", DateFormatter.formatDayString(lateEvening));
        assertEquals("2024-05-01", DateFormatter.toSyncDay(lateEvening));
    }
}
