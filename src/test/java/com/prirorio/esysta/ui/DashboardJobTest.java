/*
 * Signs a user in with mg/dl as the glucose unit, posts five readings to the portal, opens the
 * Dashboard and triggers its refresh. It then checks each summary number. The job scheduler is
 * shadowed by RecordingJobScheduler, and the poll calls runQueuedWork each round, so the refresh's
 * work runs inside the wait.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.log.AppPreferences;

/**
 * After a pull-to-refresh the Dashboard's summary pages show what the user's portal
 * entries give: the 7-day average, the share within the user's limits (70-140 mg/dL) and the
 * overview counts below 54, 54-180 and above 180 mg/dL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class DashboardJobTest {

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

    @Test
    public void pullToRefreshFillsTheSummaryPagesFromThePortalsEntries() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("summary@example.org", "Secret-123", ",\"glucose_unit\":\"mg/dl\"");
        PortalTestSupport.storeSignedIn(app, oauth);
        // Sign-in work runs first, before the refresh time below is stored.
        runQueuedWork();
        // refreshed a moment ago (the Dashboard's resume refreshes no more); entries made since
        AppPreferences.setRefreshTriggered(app, System.currentTimeMillis());
        long now = System.currentTimeMillis();
        // The readings are 10 to 50 minutes old: i = 0 posts 50 at now minus 600 000 ms, and i = 4
        // posts 250 at now minus 3 000 000 ms.
        int[] readings = {50, 100, 130, 160, 250};
        for (int i = 0; i < readings.length; i++) {
            PortalTestSupport.postGlucose(oauth, now - 600_000L * (i + 1), readings[i]);
        }

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView average = dashboard.findViewById(R.id.average);
        // Before the refresh, the average shows its placeholder.
        assertEquals("--", average.getText().toString());
        dashboard.onRefresh();
        // await keeps polling until the lambda returns something other than null.
        await(() -> {
            runQueuedWork();
            return average.getText().toString().equals("--") ? null : true;
        });
        // Five more seconds on the main looper let the other summary pages take their values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // (50 + 100 + 130 + 160 + 250) / 5 = 690 / 5 = 138.
        assertEquals("138", average.getText().toString());
        // Only 100 and 130 lie within 70-140, and 2 of 5 is 40 percent.
        assertEquals("40", text(dashboard, R.id.percents));
        assertEquals("5", text(dashboard, R.id.count));
        // Below 54 there is only 50; 54-180 holds 100, 130 and 160; above 180 there is only 250.
        assertEquals("1", text(dashboard, R.id.hypo_count));
        assertEquals("3", text(dashboard, R.id.target_count));
        assertEquals("1", text(dashboard, R.id.hyper_count));
    }

    private static String text(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }
}
