/*
 * Opens the Dashboard with deeplink 3 and finds the showcase among the decor view's children. It
 * taps the centre of the add button through the showcase, then adds two glucose entries with
 * addGlucose. addGlucose picks the glucose row in the latest dialog, drives InputActivity to save
 * and resumes the Dashboard. After the second entry the test polls for the no-devices dialog and
 * reads the stored glucose count as 0.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.dialog.BloodGlucoseNoDevicesDialog;
import app.log.AppPreferences;

/**
 * The Dashboard opened with deeplink 3 (the day-1 reminder) shows the add button's
 * showcase, whose tap opens the add sheet; after the glucose entries that the counter waits for
 * (from 8 at sign-in to 10), typed in by hand with no meter, the Dashboard offers the support
 * contacts (BloodGlucoseNoDevicesDialog), once.
 */
@RunWith(RobolectricTestRunner.class)
public class DataEntryPromptJobTest {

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
    public void theShowcaseOpensTheAddSheetAndTheTenthEntryBringsTheNoDevicePrompt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PortalTestSupport.storeSignedIn(app, PortalTestSupport.fullAccess("prompt@example.org", "Secret-123", ""));
        AppPreferences.markEvaluationDisclaimerDone(app);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra("deeplink", 3)).setup();
        DashboardActivity dashboard = controller.get();

        // The showcase around the add button; a tap on its target
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The showcase is drawn as a child of the window's decor view, not inside the layout.
        ViewGroup decor = (ViewGroup) dashboard.getWindow().getDecorView();
        TapTargetView showcase = null;
        // The loop keeps the last TapTargetView child; if there is none, showcase stays null and
        // the assertion fails.
        for (int i = 0; i < decor.getChildCount(); i++) {
            showcase = decor.getChildAt(i) instanceof TapTargetView ? (TapTargetView) decor.getChildAt(i) : showcase;
        }
        assertNotNull(showcase);
        View fab = dashboard.findViewById(R.id.fab);
        int[] at = new int[2];
        // getLocationInWindow fills at with the button's top-left corner in window coordinates,
        // the same frame the showcase receives touches in.
        fab.getLocationInWindow(at);
        // The tap lands at the button's centre: a button at (900, 1700) that is 168 px square is
        // tapped at (984, 1784).
        tap(showcase, at[0] + fab.getWidth() / 2f, at[1] + fab.getHeight() / 2f);
        // addGlucose reads the latest dialog, so the tap must have opened the add sheet.
        addGlucose(controller, "104");

        // The second hand-typed entry, from the add button
        assertNull(dashboard.getSupportFragmentManager().findFragmentByTag(BloodGlucoseNoDevicesDialog.TAG));
        // A plain click now opens the same sheet without the showcase.
        fab.performClick();
        addGlucose(controller, "131");
        // The poll returns the dialog once the Dashboard has added it by its tag.
        assertNotNull(await(() -> dashboard.getSupportFragmentManager().findFragmentByTag(BloodGlucoseNoDevicesDialog.TAG)));
        assertEquals(0, AppPreferences.getGlucoseCount(app));
    }

    /** Glucose in the open add sheet, the value, save; back on the Dashboard. */
    private static void addGlucose(ActivityController<DashboardActivity> controller, String value) {
        // Idling first lets the sheet opened by the preceding tap or click appear.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView kinds = sheet.findViewById(R.id.recycler_view);
        String glucose = controller.get().getString(R.string.menu_glucose);
        // Only rows currently attached to the RecyclerView are checked; every row whose label
        // equals the glucose string is clicked.
        for (int i = 0; i < kinds.getChildCount(); i++) {
            TextView label = kinds.getChildAt(i).findViewById(R.id.text);
            if (label != null && glucose.contentEquals(label.getText())) {
                kinds.getChildAt(i).performClick();
            }
        }
        // The Dashboard is paused as if the new screen covered it, so its later resume runs its
        // resume logic.
        controller.pause();
        // The activity that the glucose row started is built from its own intent.
        ActivityController<InputActivity> input = Robolectric.buildActivity(InputActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        ((EditText) input.get().findViewById(R.id.value)).setText(value);
        // The save menu item is clicked as if chosen from the options menu.
        shadowOf(input.get()).clickMenuItem(R.id.menu_save);
        input.pause().stop().destroy();
        // The Dashboard's resume after InputActivity is destroyed is where it can react to the new
        // entry.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart and with no meta state, make a tap and not a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the showcase's tap listener run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
