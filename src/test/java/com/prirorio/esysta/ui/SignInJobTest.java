/*
 * Drives the sign-in screen end to end against a portal started once for the class. The helper
 * signIn starts the app process, builds SignInActivity, fills both fields and clicks sign-in. Each
 * test then polls with await until the expected dialog, stored preference or started activity
 * appears. The first test seeds a meter through the portal's REST route with a separately obtained
 * token. It then checks that the 2FA dialog rejects a code that differs from the mailed one,
 * accepts the mailed code, and runs queued work until the wizard starts.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static com.prirorio.esysta.PortalTestSupport.fullAccess;
import static com.prirorio.esysta.PortalTestSupport.open;
import static com.prirorio.esysta.PortalTestSupport.portal;
import static com.prirorio.esysta.PortalTestSupport.registerAndActivate;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.dialog.OptionsDialog;
import app.dialog.Token2faDialog;
import app.log.AppPreferences;
import app.log.DialogHelper;

/**
 * Sign in: an activated account signs in on SignInActivity with its password, enters
 * the 2FA code from the portal's outbox in the Token2faDialog and ends with full-scope tokens; the
 * chain then runs on through SyncService (profile, bonded devices, doctors) to the onboarding wizard;
 * a meter known only to the portal's registry comes into the app's devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class SignInJobTest {

    /**
     * Runs once before both tests, so they share one running portal; each test uses its own e-mail
     * address in it.
     */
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

    /**
     * One flow covers both outcomes: the wrong code is tried first, then the correct one is typed
     * into the same dialog.
     */
    @Test
    public void passwordThen2faCodeGivesFullAccessAndAWrongCodeIsMarkedInvalid() throws Exception {
        // Anna's meter, paired on her other phone, is in the portal's registry only
        String other = "Bearer " + fullAccess("anna@example.org", "Secret-123", ",\"given_name\":\"Anna\",\"surname\":\"Berg\"")
                .get("access_token").getAsString();
        // Registers the meter under the other session's bearer token and keeps the cloud_id the
        // portal assigns; the last assertion expects that same id on the device row the app syncs
        // down.
        long meter = call("POST", "/api/v2/app/devices/", other, "{\"product\":\"GENERIC_BGM\",\"kind\":\"BGM\",\"type\":\"ble\","
                + "\"serial_number\":\"00:11:22:AA:BB:CC\"}").getAsJsonObject().get("cloud_id").getAsLong();
        // Uses the same password that fullAccess created the account with, so the portal answers
        // with the 2FA step rather than a sign-in error.
        SignInActivity activity = signIn("anna@example.org", "Secret-123");

        // await keeps calling the lambda until it yields a non-null value, so a lambda returns
        // null to mean "not yet".
        Token2faDialog token2fa = await(() -> (Token2faDialog) activity.getSupportFragmentManager().findFragmentByTag(Token2faDialog.TAG));
        // The fragment can be attached before its Dialog exists or is showing, so this waits for a
        // showing dialog before looking up views inside it.
        Dialog dialog = await(() -> token2fa.getDialog() != null && token2fa.getDialog().isShowing() ? token2fa.getDialog() : null);
        EditText input = dialog.findViewById(R.id.token_2fa_input);
        // The code is read from the last mail the portal sent to this address.
        String code = portal.lastMail("anna@example.org").code();

        // Chooses a wrong code that always differs from the real one: if the mailed code is 123456
        // it types 654321, otherwise it types 123456.
        input.setText(code.equals("123456") ? "654321" : "123456");
        dialog.findViewById(R.id.verify_token_2fa_button).performClick();
        String invalid = activity.getString(R.string.popup_token_2fa_invalid);
        // Waits until the input's error is exactly the invalid-code string; contentEquals compares
        // the String with the CharSequence that getError returns.
        await(() -> input.getError() != null && invalid.contentEquals(input.getError()) ? true : null);
        // A rejected code must not complete sign-in, so no hashed password is stored yet.
        assertNull(AppPreferences.getHashedPassword(activity));

        input.setText(code);
        dialog.findViewById(R.id.verify_token_2fa_button).performClick();
        // The hashed password is only stored once the correct code is accepted, so waiting for it
        // marks the end of the 2FA step.
        String hashed = await(() -> AppPreferences.getHashedPassword(activity));
        assertEquals(DialogHelper.hashPassword("Secret-123"), hashed);
        // the stored tokens are the full-scope pair: the portal's REST routes accept them
        assertEquals(200, open("GET", "/api/v2/profile/details/",
                AppPreferences.getTokenType(activity) + " " + AppPreferences.getAccessToken(activity), null).getResponseCode());
        assertTrue(AppPreferences.getRefreshToken(activity) != null);

        // REQUEST_PROFILE, then the bonded devices and the doctor list, as the chain queues them
        Intent wizard = await(() -> {
            // Each poll first runs the work queued so far under the RecordingJobScheduler shadow,
            // so jobs queued by earlier jobs get run on later polls.
            runQueuedWork();
            return shadowOf(activity).getNextStartedActivity();
        });
        assertEquals(OnboardingWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // Given name and surname from account creation, joined by a space, show that the profile
        // request ran.
        assertEquals("Anna Berg", AppPreferences.getName(activity));
        assertTrue(AppPreferences.isSignedIn(activity));
        // Exactly one device row is expected: the portal-only meter, fetched with GET and
        // complete, carrying the cloud_id from the POST above.
        assertEquals(List.of("GENERIC_BGM 00:11:22:AA:BB:CC GET COMPLETE " + meter),
                rows(DevicesContract.CONTENT_URI, "product, serial_number, rest_method, transfer_state, cloud_id"));
    }

    @Test
    public void wrongPasswordShowsTheSignInError() throws Exception {
        registerAndActivate("ben@example.org", "Secret-456", "");
        SignInActivity activity = signIn("ben@example.org", "wrong");

        // Waits for an OptionsDialog with the sign-in error title; checking the title skips any
        // other OptionsDialog shown under the same tag.
        OptionsDialog message = await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG);
            return f != null && f.getArguments().getInt("title_id") == R.string.error_title_sign_in ? (OptionsDialog) f : null;
        });
        assertEquals(R.string.error_msg_sign_in, message.getArguments().getInt("message_id"));
        // Neither a stored token nor a 2FA dialog may exist, so the failure is reported before the
        // code step.
        assertNull(AppPreferences.getAccessToken(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(Token2faDialog.TAG));
    }

    /**
     * Returns right after the click, so callers must await whatever the click sets off.
     */
    private static SignInActivity signIn(String username, String password) {
        PortalTestSupport.startProcess(RuntimeEnvironment.getApplication());
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        return activity;
    }
}
