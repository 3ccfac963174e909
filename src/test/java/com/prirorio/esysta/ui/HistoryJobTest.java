/*
 * Two tests drive the diary's paging and the history chart against the test portal. The first
 * posts twelve entries from the last days and one from 40 days ago, then scrolls the timeline
 * until the older page arrives. The second syncs four entries into the item table, opens
 * HistoryActivity, draws each ViewPager page onto a bitmap canvas and counts the circles per page.
 * noon gives the timestamps for both tests.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.row;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.util.Calendar;

import app.sync.SyncRequests;

/**
 * The diary timeline asks the portal for the page before its first 28 days when the
 * user scrolls to its end, and shows those entries; the history chart draws each entry on the
 * page of its day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class HistoryJobTest {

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
    public void scrollingToTheTimelinesEndLoadsTheOlderPage() throws Exception {
        JsonObject oauth = PortalTestSupport.fullAccess("paging@example.org", "Secret-123", ",\"glucose_unit\":\"mg/dl\"");
        // Days 1 to 12 get values 101 to 112, so each row can be told apart by its value.
        for (int day = 1; day <= 12; day++) {
            PortalTestSupport.postGlucose(oauth, noon(day), 100 + day);
        }
        // Forty days ago lies beyond the first 28 days, so this entry comes only with the older
        // page.
        PortalTestSupport.postGlucose(oauth, noon(40), 77);
        PortalTestSupport.storeSignedIn(RuntimeEnvironment.getApplication(), oauth);

        // the resume refresh brings the last 28 days
        DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class).setup().get();
        RecyclerView timeline = diary.findViewById(R.id.recycler_view);
        await(() -> {
            runQueuedWork();
            // 101 is the newest entry, from day 1.
            return row(timeline, "101");
        });
        // One large scroll right after the first page arrives is not yet enough to show the older
        // entry.
        timeline.scrollBy(0, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(timeline, "77"));

        // the user scrolled to the end: the further page
        await(() -> {
            // Each round runs queued jobs and scrolls again, because rows that arrived meanwhile
            // extend the list.
            runQueuedWork();
            timeline.scrollBy(0, 20000);
            return row(timeline, "77");
        });
    }

    @Test
    public void theChartShowsEachEntryOnThePageOfItsDay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("history@example.org", "Secret-123", "");
        // Day 1 gets two readings, at 10:00 and at 14:00.
        PortalTestSupport.postGlucose(oauth, noon(1) - 7200_000L, 95);
        PortalTestSupport.postGlucose(oauth, noon(1) + 7200_000L, 160);
        PortalTestSupport.postGlucose(oauth, noon(5), 120);
        PortalTestSupport.postGlucose(oauth, noon(8), 140);
        PortalTestSupport.storeSignedIn(app, oauth);
        SyncRequests.requestRefresh(app);
        // The refresh's jobs run once; the poll below only queries the item table until all four
        // entries are there.
        runQueuedWork();
        await(() -> {
            // The cursor is closed after each poll by try-with-resources.
            try (Cursor items = app.getContentResolver().query(ItemsContract.CONTENT_URI, null, null, null, null)) {
                return items.getCount() == 4 ? true : null;
            }
        });

        // portrait pages of 3 days; the centre page (2) ends with the newest entry's day
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = history.findViewById(R.id.pager);
        // One slot per page, indexed 0 to 4.
        int[] points = new int[5];
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page index is the current item plus the child's offset from the scroll position
            // in whole page widths: a child whose left edge is at scrollX + width is the current
            // page plus 1.
            int page = pager.getCurrentItem() + (pager.getChildAt(i).getLeft() - pager.getScrollX()) / pager.getWidth();
            View chart = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            // The chart is drawn onto its own bitmap canvas, so the shadow records every circle it
            // draws.
            Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
            chart.draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            for (int c = 0; c < drawn.getCirclePaintHistoryCount(); c++) {
                float x = drawn.getDrawnCircle(c).centerX;
                // each reading is a ring: an outer and an inner circle
                points[page] += x >= 0 && x <= chart.getWidth() ? 1 : 0;
            }
        }
        // Page 2 covers days 3 to 1 ago and gets day 1's two readings, which makes 4 circles; page
        // 1 covers days 6 to 4 and gets day 5, which makes 2; page 0 covers days 9 to 7 and gets
        // day 8, which makes 2; pages 3 and 4 stay empty.
        assertArrayEquals(new int[]{2, 2, 4, 0, 0}, points);
    }

    /** 12:00 of the day that many days ago, in seconds. */
    private static long noon(int daysAgo) {
        Calendar day = Calendar.getInstance();
        // Calendar moves back across month and year boundaries as needed.
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        // The milliseconds field is never set, so it keeps the current time's milliseconds.
        return day.getTimeInMillis();
    }
}
