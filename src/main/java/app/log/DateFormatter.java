package app.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Dates and times of the app, all in the phone's time zone.
 * <ul>
 * <li>The REST API's day: {@code yyyy-MM-dd} (ISO 8601), as in the evaluation path
 * {@code /evaluation/<day>-<days>}: {@link #formatDate(long)}, {@link #formatDay(Long)},
 * {@link #formatDayString(long)} and {@link #toSyncDay(Long)} give it.</li>
 * <li>Log text: {@code yyyy-MM-dd HH:mm:ss} ({@link #format(long)}, {@link #formatMillis(long)},
 * {@link #formatCalendar(GregorianCalendar)}).</li>
 * <li>Screen text: the user's date and time format (methods taking a Context) or the locale's
 * (calendar methods).</li>
 * <li>Day arithmetic (start of day, same day) and the BLE date-time fields.</li>
 * </ul>
 */
public final class DateFormatter {

    private static final String API_DAY_PATTERN = "yyyy-MM-dd";
    private static final String LOG_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateFormatter() {
    }

    // region REST API day

    /** The day of millis as the REST API writes it, e.g. "2024-05-01". */
    public static String formatDate(long millis) {
        return new SimpleDateFormat(API_DAY_PATTERN, Locale.US).format(new Date(millis));
    }

    /** Same as {@link #formatDate(long)}. */
    public static String formatDay(Long millis) {
        return formatDate(millis);
    }

    /** Same as {@link #formatDate(long)}. */
    public static String formatDayString(long millis) {
        return formatDate(millis);
    }

    /** Same as {@link #formatDate(long)}. */
    public static String toSyncDay(Long millis) {
        return formatDate(millis);
    }

    // endregion

    // region Log text

    public static String format(long millis) {
        return new SimpleDateFormat(LOG_PATTERN, Locale.US).format(new Date(millis));
    }

    public static String formatMillis(long millis) {
        return format(millis);
    }

    public static String formatCalendar(GregorianCalendar calendar) {
        return format(calendar.getTimeInMillis());
    }

    // endregion

    // region Screen text

    /** The date in the user's date format (system setting), e.g. "01.05.2024". */
    public static String formatDate(Context context, long millis) {
        return android.text.format.DateFormat.getDateFormat(context).format(new Date(millis));
    }

    /** The time in the user's 12/24-hour setting, e.g. "14:05". */
    public static String formatTime(Context context, long millis) {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    /** Date and time, e.g. "01.05.2024 14:05". */
    public static String formatDateTime(Context context, long millis) {
        return formatDate(context, millis) + " " + formatTime(context, millis);
    }

    /** Date and time of a dose in a dialog text; same as {@link #formatDateTime(Context, long)}. */
    public static String format(Context context, long millis) {
        return formatDateTime(context, millis);
    }

    /** An end of an analysis period: day and month, e.g. "1 May". */
    public static String formatPeriodDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The day of an evaluation card: weekday and date, e.g. "Wednesday, 1 May 2024". */
    public static String formatEvaluationDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** The day header of the diary list: weekday and date, e.g. "Wed, 1 May 2024". */
    public static String formatDay(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** The date after the weekday of an evaluation detail, in the locale's medium format. */
    public static String formatDate(GregorianCalendar calendar) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** The date under the weekday of an evaluation table column, in the locale's short format. */
    public static String format(GregorianCalendar calendar) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    // endregion

    // region Days

    /** Midnight at the start of the day of millis. */
    public static long startOfDay(long millis) {
        return toDayCalendar(millis).getTimeInMillis();
    }

    /** Same as {@link #startOfDay(long)}. */
    public static long truncateToDay(long millis) {
        return startOfDay(millis);
    }

    /** Same as {@link #startOfDay(long)}. */
    public static long getDayStart(long millis) {
        return startOfDay(millis);
    }

    /** A calendar at millis. */
    public static GregorianCalendar toCalendar(long millis) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /** A calendar at midnight at the start of the day of millis. */
    public static GregorianCalendar toDayCalendar(long millis) {
        GregorianCalendar calendar = toCalendar(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Whether both instants fall on the same calendar day. */
    public static boolean isSameDay(long first, long second) {
        return startOfDay(first) == startOfDay(second);
    }

    // endregion

    // region BLE date-time fields

    /**
     * The instant of a date-time read from a device: year, month 1-12, day, hour, minute and
     * second in the phone's time zone.
     */
    public static long fromComponents(int year, int month, int day, int hour, int minute, int second) {
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The base time of a Glucose Measurement; see {@link #fromComponents}. */
    public static long parseGlucose(Integer year, Integer month, Integer day, Integer hour, Integer minute,
            Integer second) {
        return fromComponents(year, month, day, hour, minute, second);
    }

    /** The base time of a pen (temperature-profile) measurement; see {@link #fromComponents}. */
    public static long parseTemperature(Integer year, Integer month, Integer day, Integer hour, Integer minute,
            Integer second) {
        return fromComponents(year, month, day, hour, minute, second);
    }

    // endregion

    /**
     * Fetches a reference time from a network time server (SNTP, RFC 4330) so that the phone's
     * clock can be checked. {@link #execute(long)} takes the phone's time; the listener then gets,
     * on the main thread, the reference time at that same moment (null when no server answered)
     * and the phone's time. A task can be executed again after it finished or was cancelled; a
     * cancelled run reports nothing.
     */
    public static class CountdownTask {

        /** Receives the result of {@link CountdownTask#execute(long)} on the main thread. */
        public interface CountdownListener {
            void onResult(Long result, Long millis);
        }

        /** The time server as host:port: the system property time.server, which a run on a test machine sets. */
        static String timeServer() {
            return System.getProperty("time.server", "pool.ntp.org:123");
        }

        private static final int TIMEOUT_MILLIS = 5000;
        /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
        private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

        private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

        private final CountdownListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private Future<?> running;
        private int run;

        public CountdownTask(CountdownListener listener) {
            this.listener = listener;
        }

        /** Starts a check for the phone time millis; a check still running is cancelled first. */
        public synchronized void execute(final long millis) {
            cancel(true);
            final int thisRun = ++run;
            running = EXECUTOR.submit(() -> {
                final Long offset = queryOffset();
                final Long reference = offset == null ? null : millis + offset;
                mainHandler.post(() -> deliver(thisRun, reference, millis));
            });
        }

        /** Stops the running check; its result is not reported. */
        public synchronized void cancel(boolean mayInterruptIfRunning) {
            run++;
            if (running != null) {
                running.cancel(mayInterruptIfRunning);
                running = null;
            }
        }

        private void deliver(int fromRun, Long reference, long millis) {
            synchronized (this) {
                if (fromRun != run) {
                    return;
                }
                running = null;
            }
            listener.onResult(reference, millis);
        }

        /** Offset of the server clock from the phone clock in ms, or null without an answer. */
        Long queryOffset() {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(TIMEOUT_MILLIS);
                String server = timeServer();
                int colon = server.lastIndexOf(':');
                InetAddress address = InetAddress.getByName(server.substring(0, colon));
                byte[] buffer = new byte[48];
                // LI 0, version 3, mode 3 (client)
                buffer[0] = 0x1B;
                long requestTime = System.currentTimeMillis();
                writeTimestamp(buffer, 40, requestTime);
                socket.send(new DatagramPacket(buffer, buffer.length, address,
                        Integer.parseInt(server.substring(colon + 1))));
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);
                long responseTime = System.currentTimeMillis();
                long receiveTime = readTimestamp(buffer, 32);
                long transmitTime = readTimestamp(buffer, 40);
                return ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            } catch (IOException | RuntimeException e) {
                Logger.warn("CountdownTask", "No reference time: " + e);
                return null;
            }
        }

        private static long readTimestamp(byte[] buffer, int offset) {
            long seconds = readUnsigned32(buffer, offset);
            long fraction = readUnsigned32(buffer, offset + 4);
            return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000L + (fraction * 1000L) / 0x100000000L;
        }

        private static long readUnsigned32(byte[] buffer, int offset) {
            return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                    | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
        }

        private static void writeTimestamp(byte[] buffer, int offset, long millis) {
            long seconds = millis / 1000L + NTP_EPOCH_OFFSET_SECONDS;
            long fraction = (millis % 1000L) * 0x100000000L / 1000L;
            for (int i = 0; i < 4; i++) {
                buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
                buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
            }
        }
    }
}
