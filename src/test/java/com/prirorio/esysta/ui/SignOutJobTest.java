/*
 * Puts the app into a signed-in state directly through storeSignedIn with full-access tokens from
 * the portal, then drives two ways out. In one, a session revoked on the portal is met when the
 * dashboard's queued work runs. In the other, Settings' sign-out is confirmed in its dialog. Both
 * end in assertSignedOut, which requires the start screen to be launched, the signed-in flag off,
 * the refused-user flag on and no access token left.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.portal;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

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

import app.dialog.ConfirmDialog;
import app.dialog.OptionsDialog;
import app.log.AppPreferences;

/**
 * When the portal has ended the user's session, the Dashboard's refresh meets an invalid
 * grant: the app's data is wiped and the start screen tells why; and the user signs out from
 * Settings through its confirm dialog, which also wipes the data and returns to the start screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class SignOutJobTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalTestSupport.startPortal();
    }

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    public void settle() throws Exception {
        PortalTestSupport.settle();
    }

    @AfterClass
    public static void stopPortal() {
        PortalTestSupport.stopPortal();
    }

    @Test
    public void aRevokedSessionEndsOnTheStartScreenWithTheInvalidGrantMessage() throws Exception {
        Context ctx = signedIn("ivo@example.org");
        // Revokes the session on the portal only; the app still holds its tokens until it next
        // uses them.
        portal.revokeSessions("ivo@example.org");

        // The dashboard itself is not inspected; the launch is read from the application's shadow
        // rather than from the dashboard's.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        Intent start = await(() -> {
            runQueuedWork();
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
        assertSignedOut(ctx, start);
        // Builds the start screen from the very intent that was launched, so the screen receives
        // whatever that launch carried, which is what must make it show the invalid-grant title.
        StartScreenActivity screen = Robolectric.buildActivity(StartScreenActivity.class, start).setup().get();
        DialogFragment message = await(() -> (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG));
        assertEquals(R.string.error_title_invalid_grant, message.getArguments().getInt("title_id"));
    }

    @Test
    public void signingOutFromSettingsWipesTheDataAndOpensTheStartScreen() throws Exception {
        Context ctx = signedIn("sina@example.org");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        // Clicking the preference only opens the confirm dialog; idling the main looper lets that
        // fragment be committed before it is looked up by tag.
        list.findPreference(ctx.getString(R.string.pref_key_sign_out)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.TAG);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the main-thread work set off by the positive button finish before the
        // sign-out checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedOut(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Stores full-access tokens for a fresh portal account with a fixed password, then runs the
     * work queued by that sign-in before the test starts.
     */
    private static Context signedIn(String email) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PortalTestSupport.storeSignedIn(ctx, PortalTestSupport.fullAccess(email, "Secret-123", ""));
        runQueuedWork();
        return ctx;
    }

    /**
     * Both paths, explicit sign-out included, must leave isRefusedUser true.
     */
    private static void assertSignedOut(Context ctx, Intent start) {
        assertEquals(StartScreenActivity.class.getName(), start.getComponent().getClassName());
        assertFalse(AppPreferences.isSignedIn(ctx));
        assertTrue(AppPreferences.isRefusedUser(ctx));
        assertNull(AppPreferences.getAccessToken(ctx));
    }
}
