/*
 * Checks two Settings paths against the portal. For the low glucose limit, confirming the dialog
 * only queues POST_GLUCOSE_LIMITS. The stored low limit keeps its old value until the test runs
 * that job and the portal answers, and the high limit is sent along unchanged. For the privacy
 * screen, tapping the survey switch queues work that, once run, flips the consent flag in the
 * portal's profile. Both tests reach their entry through openSettingsEntry, which also stores the
 * signed-in account first.
 */
package com.prirorio.esysta.service;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static com.prirorio.esysta.PortalTestSupport.rest;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static com.prirorio.esysta.PortalTestSupport.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.ui.SettingsActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.dialog.GlucoseLowLimitDialog;
import app.log.AppPreferences;
import app.onboarding.PrivacySettingsFragment;

/**
 * A signed-in user opens the lower limit dialog from Settings,
 * enters 80 mg/dL and confirms; the POST_GLUCOSE_LIMITS job sends it with the stored high limit,
 * the portal's profile then holds it, and only then does the app store it. Settings opens
 * the privacy screen, whose survey switch changes the consent in the portal's profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class SettingsJobTest {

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
    public void aNewLowLimitReachesThePortalAndIsStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("settings@example.org", "Secret-123", "");
        SettingsActivity screen = openSettingsEntry(app, oauth, R.string.pref_key_glucose_low_limit);
        DialogFragment limit = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(GlucoseLowLimitDialog.TAG);
        AlertDialog dialog = (AlertDialog) limit.getDialog();
        EditText value = dialog.findViewById(R.id.edit_text);
        value.setText("80");
        ((SwitchCompat) dialog.findViewById(R.id.confirm_reference_value_switch)).setChecked(true);
        // Confirming comes after the value and the reference-value switch are set; the idle that
        // follows lets the dialog's click handling finish on the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The value is still 70 right after confirming, because the app keeps the old low limit
        // until the portal has taken the new one.
        assertEquals(70, AppPreferences.getGlucoseLimitLow(app));

        // The job runs directly on a freshly created service, and await then polls until the
        // stored low limit reads 80.
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(work("POST_GLUCOSE_LIMITS"));
        await(() -> AppPreferences.getGlucoseLimitLow(app) == 80 ? true : null);
        // The high limit of 140 is sent together with the low one and stays stored unchanged.
        assertEquals(140, AppPreferences.getGlucoseLimitHigh(app));
        // The profile is read straight from the portal, so 80 and 140 there show what the job
        // actually sent.
        JsonObject limits = call("GET", "/api/v2/profile/details/", "Bearer " + oauth.get("access_token").getAsString(), null)
                .getAsJsonObject().getAsJsonObject("glucose_limits");
        assertEquals(80, limits.get("low").getAsInt());
        assertEquals(140, limits.get("high").getAsInt());
    }

    @Test
    public void thePrivacyScreenChangesTheSurveyConsentAtThePortal() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("privacy@example.org", "Secret-123", "");
        SettingsActivity screen = openSettingsEntry(app, oauth, R.string.title_privacy);
        // The privacy screen sits in R.id.container, so it is looked up by container id rather
        // than by tag.
        PrivacySettingsFragment privacy = (PrivacySettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        ((SwitchPreferenceCompat) privacy.findPreference(app.getString(R.string.pref_key_survey_switch))).performClick();
        runQueuedWork();
        // rest reads the profile with the account's token, and await retries until the survey
        // consent reads true.
        assertTrue(await(() -> rest("/profile/details/", oauth).getAsJsonObject()
                .get("consent_inform_study_survey").getAsBoolean() ? true : null));
    }

    /** The signed-in user opens Settings and taps the entry with that key. */
    private static SettingsActivity openSettingsEntry(Context app, JsonObject oauth, int key) {
        // The account is stored before the screen is built, so Settings starts out signed in.
        PortalTestSupport.storeSignedIn(app, oauth);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first fragment of a freshly set-up SettingsActivity is taken as the preference list,
        // and the entry is found by the string resolved from the key resource.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getSupportFragmentManager().getFragments().get(0);
        settings.findPreference(app.getString(key)).performClick();
        // Idling the main looper lets the click open its dialog or screen before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
