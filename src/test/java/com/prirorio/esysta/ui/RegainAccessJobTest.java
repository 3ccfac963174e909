/*
 * Tests the screen where a locked user signs in again, against a local portal. lockedUser signs a
 * user in, stores the password hash, loads the profile so that a hashed e-mail exists and sets the
 * lock; it also checks that a Dashboard start is routed to the regain screen. signIn fills in the
 * form and submits it. The tests cover a wrong password followed by the right one after the access
 * token has expired, a sign-in with the portal stopped, and a screen destroyed after a failed
 * attempt while a profile update still arrives.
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

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.dialog.OptionsDialog;
import app.log.AppPreferences;
import app.log.DialogHelper;
import app.sync.SyncRequests;

/**
 * A locked user regains access on RegainAccessActivity. A wrong password stays locked; the
 * right one, with an access token that has expired meanwhile, is refreshed first and then opens the
 * Dashboard; offline, the hashes stored at sign-in let the right password in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class RegainAccessJobTest {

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
    public void wrongPasswordStaysLockedAndTheRightOneOpensTheDashboardAfterARefresh() throws Exception {
        RegainAccessActivity regain = lockedUser("rita@example.org").get();
        signIn(regain, "rita@example.org", "Wrong-123");
        // The error dialog appears asynchronously, so the test waits for an OptionsDialog whose
        // message_id is the sign-in error; only then is the lock checked.
        await(() -> {
            Fragment f = regain.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG);
            return f != null && f.getArguments().getInt("message_id") == R.string.error_msg_sign_in ? f : null;
        });
        assertTrue(AppPreferences.isGuiLock(regain));

        // the access token expires meanwhile, at the portal and on the phone
        portal.advanceClock(3601);
        // The stored expiry is in seconds (milliseconds / 1000) and set one second in the past, so
        // the app sees the token as expired as well, and the right password has to go through a
        // token refresh first.
        AppPreferences.setAccessTokenExpiresAt(regain, System.currentTimeMillis() / 1000 - 1);
        signIn(regain, "rita@example.org", "Secret-123");
        // Each round runs the queued refresh and sign-in work; getNextStartedActivity returns null
        // until an activity is started, so await keeps polling.
        Intent dashboard = await(() -> {
            runQueuedWork();
            return shadowOf(regain).getNextStartedActivity();
        });
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertFalse(AppPreferences.isGuiLock(regain));
        assertTrue(AppPreferences.isSignedIn(regain));
    }

    @Test
    public void offlineTheStoredHashesLetTheRightPasswordIn() throws Exception {
        RegainAccessActivity regain = lockedUser("otto@example.org").get();
        // With the portal stopped, only the stored hashes can decide; the finally block starts it
        // again so that later tests, which share the portal, find it running.
        portal.stop();
        try {
            // The name differs from the stored one in case and by a trailing space, and the test
            // still expects it to get in.
            signIn(regain, "Otto@example.org ", "Secret-123");
            Intent dashboard = await(() -> shadowOf(regain).getNextStartedActivity());
            assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
            assertFalse(AppPreferences.isGuiLock(regain));
        } finally {
            PortalTestSupport.startPortal();
        }
    }

    /**
     * The screen closed after a wrong password: a later profile update (with the DiGA status
     * changed at the portal) opens no Dashboard and leaves the lock on.
     */
    @Test
    public void aScreenClosedAfterAWrongPasswordIgnoresALaterProfileUpdate() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<RegainAccessActivity> screen = lockedUser("dora@example.org");
        RegainAccessActivity regain = screen.get();
        signIn(regain, "dora@example.org", "Wrong-123");
        await(() -> {
            Fragment f = regain.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG);
            return f != null && f.getArguments().getInt("message_id") == R.string.error_msg_sign_in ? f : null;
        });
        // The screen is destroyed before the profile answer arrives, so that answer finds no live
        // screen.
        screen.pause().stop().destroy();

        // the profile's answer, told apart by the DiGA status the portal now has
        portal.setDigaEnabled(false);
        try {
            SyncRequests.requestProfile(ctx);
            await(() -> {
                runQueuedWork();
                return AppPreferences.isDigaStatus(ctx) ? null : true;
            });
        } finally {
            portal.setDigaEnabled(true);
        }
        // No Dashboard start is recorded on the destroyed screen, and the lock stays on.
        assertNull(shadowOf(regain).getNextStartedActivity());
        assertTrue(AppPreferences.isGuiLock(ctx));
    }

    /** A signed-in user whose profile (and so the hashed name and e-mail) is loaded, locked: the Dashboard routes to the regain screen. */
    private static ActivityController<RegainAccessActivity> lockedUser(String email) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess(email, "Secret-123", "");
        PortalTestSupport.storeSignedIn(ctx, oauth);
        // This hash of the password is what the offline test is checked against.
        AppPreferences.setHashedPassword(ctx, DialogHelper.hashPassword("Secret-123"));
        AppPreferences.setTrustedDevice(ctx, false);
        SyncRequests.requestProfile(ctx);
        // Waits until the profile has stored the hashed e-mail, which the offline sign-in uses
        // together with the password hash.
        await(() -> {
            runQueuedWork();
            return AppPreferences.getHashedEmail(ctx);
        });
        // The lock is set only after the profile has loaded, so the profile request runs while the
        // user is still unlocked.
        AppPreferences.setGuiLock(ctx, true);

        // Only create() is run, which is enough for the locked Dashboard to start the regain
        // screen; that recorded intent then builds the screen.
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).create().get();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RegainAccessActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegainAccessActivity.class, next).setup();
    }

    /**
     * The looper is not idled here, so each caller waits for the outcome itself.
     */
    private static void signIn(RegainAccessActivity regain, String username, String password) {
        ((EditText) regain.findViewById(R.id.username)).setText(username);
        ((EditText) regain.findViewById(R.id.password)).setText(password);
        regain.findViewById(R.id.btn_sign_in).performClick();
    }
}
