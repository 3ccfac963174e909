/*
 * Checks the app's reminder notifications against a local portal. Each test signs in a user whose
 * profile has a given name and surname, then brings in data through the screens or the portal. It
 * runs the started SevenDaysTrendService and uses fireAlarm, with a request code, to get an
 * alarm's due time and fire it. notification then reads the posted notification's title, text,
 * target screen and deeplink extra. In these tests, request codes 0, 2, 1 and 3 lead to
 * notifications 101, 103, 102 and 201.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.fireAlarm;
import static com.prirorio.esysta.PortalTestSupport.postGlucose;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static com.prirorio.esysta.PortalTestSupport.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.receiver.AlarmReceiver;
import com.prirorio.esysta.service.SevenDaysTrendService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import app.log.AppPreferences;

/**
 * Each reminder is scheduled from its start, and, when AlarmManager fires it, posts its
 * notification with its text and the screen it opens. Anna Berg is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class ReminderJobTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalTestSupport.startPortal();
    }

    @After
    public void settle() throws Exception {
        PortalTestSupport.settle();
    }

    @AfterClass
    public static void stopPortal() {
        PortalTestSupport.stopPortal();
    }

    private static JsonObject anna(String email) throws Exception {
        // The extra JSON fragment adds a given name and surname to the profile; the greetings
        // checked below use the given name.
        return PortalTestSupport.fullAccess(email, "Secret-123", ",\"given_name\":\"Anna\",\"surname\":\"Berg\"");
    }

    /** The notification posted under that id: its title, its text and the screen it opens. */
    private static String[] notification(Context app, int id) {
        // getSavedIntent reads the Intent inside the notification's PendingIntent. The deeplink
        // extra defaults to 0 when absent, so an expected "0" also covers a target with no
        // deeplink.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        return new String[]{n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), target.getComponent().getShortClassName(),
                String.valueOf(target.getIntExtra("deeplink", 0))};
    }

    /** Opening the app schedules the welcome for 14:00 and the five-day no-launch reminder. */
    @Test
    public void openingTheAppSchedulesTheWelcomeAndTheNoLaunchReminder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PortalTestSupport.storeSignedIn(app, anna("welcome@example.org"));
        Robolectric.buildActivity(DashboardActivity.class).setup();
        runQueuedWork();
        // Waits until the profile's name is stored, since the welcome text greets the user by
        // name.
        await(() -> AppPreferences.getName(app));
        runStartedServices(app, SevenDaysTrendService.class);
        long now = System.currentTimeMillis();

        Calendar due = Calendar.getInstance();
        // fireAlarm returns the due time of request code 0, which must lie within the next day and
        // at exactly 14:00 local time.
        due.setTimeInMillis(fireAlarm(app, 0));
        assertTrue(due.getTimeInMillis() > now && due.getTimeInMillis() <= now + DAY);
        assertEquals(14, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, due.get(Calendar.MINUTE));
        assertArrayEquals(new String[]{"Welcome", "Hello, Anna! Add your first blood glucose reading today.",
                ".ui.DashboardActivity", "3"}, notification(app, 101));

        // Request code 2 is due five days from now, within a 60,000 ms delta that absorbs the time
        // between taking now and scheduling.
        assertEquals(5 * DAY, fireAlarm(app, 2) - now, 60_000);
        assertArrayEquals(new String[]{"Your diary is waiting",
                "You have not opened the app for five days. Add your latest readings.", ".ui.ProductTourActivity", "0"},
                notification(app, 103));
    }

    /** A new entry after four days with entries schedules the next day's reminder to keep the series going. */
    @Test
    public void aNewEntrySchedulesTheReminderToKeepTheSeriesGoing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = anna("series@example.org");
        // Entries one to four days back give four consecutive days at the portal; the await below
        // waits until all four are in the local table.
        for (int day = 1; day <= 4; day++) {
            postGlucose(oauth, System.currentTimeMillis() - day * DAY, 110);
        }
        PortalTestSupport.storeSignedIn(app, oauth);
        Robolectric.buildActivity(DiaryActivity.class).setup();
        runQueuedWork();
        await(() -> AppPreferences.getName(app) != null && count(app) == 4 ? true : null);

        // The GLUCOSE action opens the glucose input, and saving 120 adds today's entry as the
        // fifth day of the series.
        InputActivity input = Robolectric.buildActivity(InputActivity.class,
                new Intent("com.prirorio.esysta.action.GLUCOSE").setClass(app, InputActivity.class)).setup().get();
        ((EditText) input.findViewById(R.id.value)).setText("120");
        shadowOf(input).clickMenuItem(R.id.menu_save);
        runStartedServices(app, SevenDaysTrendService.class);
        // Request code 1 is due one day after saving, again within a minute.
        assertEquals(DAY, fireAlarm(app, 1) - System.currentTimeMillis(), 60_000);
        assertArrayEquals(new String[]{"Keep your diary going", "Hello, Anna! Add today's readings to keep your series going.",
                ".ui.DashboardActivity", "0"}, notification(app, 102));
    }

    /**
     * Behind the voucher gate (nothing schedules it without the assistant feature): the weekly
     * alarm, fired, loads the score from the portal and posts its message, which opens the score.
     */
    @Test
    public void theWeeklyAlarmLoadsTheScoreAndPostsItsMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = anna("weekly@example.org");
        postGlucose(oauth, System.currentTimeMillis() - DAY, 100);
        PortalTestSupport.storeSignedIn(app, oauth);

        // The alarm is sent directly with request_code 3, so the test does not depend on anything
        // having scheduled it.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("request_code", 3));
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedWork();
        // Waits until notification 201 is posted, which happens only after the score has come back
        // from the portal.
        await(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(201));
        assertArrayEquals(new String[]{"Your weekly trend is ready", "Your score rose", ".ui.EmpowermentActivity", "0"},
                notification(app, 201));
    }

    private static int count(Context app) {
        // Counts every row of the items table, with no projection or selection.
        try (Cursor c = app.getContentResolver().query(ItemsContract.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
