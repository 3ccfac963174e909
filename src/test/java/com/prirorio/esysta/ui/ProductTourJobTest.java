/*
 * Checks that the product tour's page count follows the portal's DiGA flag. For each setting, the
 * test switches the flag and opens a new start screen. It then runs queued work until the app's
 * stored status matches the flag, taps the tour button and counts the pages of the tour's pager.
 * The portal is started once for the class, and settle runs after each test.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.portal;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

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

import app.log.AppPreferences;

/**
 * The start screen fetches the portal's DiGA switch, and its product tour then
 * shows 7 pages with it on and 6 with it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class ProductTourJobTest {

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
    public void theTourHasSevenPagesWithDigaAndSixWithout() throws Exception {
        // The process is started once; each tourPages call builds a new start screen, whose
        // request reads the flag as just set.
        PortalTestSupport.startProcess(RuntimeEnvironment.getApplication());
        portal.setDigaEnabled(true);
        assertEquals(7, tourPages(true));
        portal.setDigaEnabled(false);
        // The off case runs second, so the stored status has to change from true to false, not
        // just start out false.
        assertEquals(6, tourPages(false));
    }

    /** Opens the start screen, lets its DiGA request run and taps the product tour: its page count. */
    private static int tourPages(boolean diga) throws Exception {
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // Waits on the stored preference rather than on the screen, running queued work each round
        // until isDigaStatus equals the expected value.
        await(() -> {
            runQueuedWork();
            return AppPreferences.isDigaStatus(start) == diga ? true : null;
        });
        start.findViewById(R.id.product_tour_button).performClick();
        Intent tour = shadowOf(start).getNextStartedActivity();
        ProductTourActivity activity = Robolectric.buildActivity(ProductTourActivity.class, tour).setup().get();
        // The adapter's count is the number of pages, whether or not the pager has created their
        // views yet.
        return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount();
    }
}
