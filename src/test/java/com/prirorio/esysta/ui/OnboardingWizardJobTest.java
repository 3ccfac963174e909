/*
 * Runs the onboarding wizard end to end against a local portal, with queued background work run by
 * hand. The first test signs in a user who has one glucose entry at the portal and walks the pages
 * with the Next button. It tries a voucher the portal refuses, finishes the wizard and follows the
 * started Dashboard intent, whose refresh must import the entry and the profile. It then accepts
 * the evaluation disclaimer and checks that a second Dashboard no longer shows it. The second test
 * recreates the wizard on its voucher page and checks the pager's position and page contents
 * afterwards.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.dialog.OptionsDialog;
import app.log.AppPreferences;

/**
 * The onboarding wizard after sign-in (a voucher refused on its voucher page, then
 * Done) opens the Dashboard and runs its refresh, which brings in the portal's entry; the
 * Dashboard asks for the evaluation disclaimer until it is accepted, once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class OnboardingWizardJobTest {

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
    public void wizardWithARefusedVoucherEndsOnTheRefreshedDashboardAndTheDisclaimerIsAcceptedOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("wizard@example.org", "Secret-123", "");
        // The entry is stamped one hour back (3600_000 ms) so that it lies in the past when the
        // refresh pulls the diary; 142 mg/dl is the value looked for later.
        PortalTestSupport.postGlucose(oauth, System.currentTimeMillis() - 3600_000L, 142);
        PortalTestSupport.storeSignedIn(app, oauth);

        // What the sign-in chain opens; welcome, voucher, doctor and devices pages
        ActivityController<OnboardingWizardActivity> controller = Robolectric.buildActivity(OnboardingWizardActivity.class).setup();
        OnboardingWizardActivity wizard = controller.get();
        Button next = wizard.findViewById(R.id.btn_next);
        // One Next goes from the welcome page (index 0) to the voucher page.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = wizard.findViewById(R.id.voucher_edittext);
        code.setText("ABCD-1234-EFGH");
        wizard.findViewById(R.id.verify_voucher_button).performClick();
        // Verify queues a portal request, and runQueuedWork runs it. The refusal then arrives as
        // an error on the EditText, set asynchronously, so await polls getError until it is
        // non-null.
        runQueuedWork();
        assertEquals("This voucher code is not valid.", await(() -> code.getError()).toString());
        // A refused voucher leaves the assistant feature value at 0.
        assertEquals(0, AppPreferences.getVoucherFeaturesAssistant(app));

        // Two more presses pass the doctor page and reach the devices page, the last one, where
        // the button reads Done.
        next.performClick();
        next.performClick();
        assertEquals(wizard.getString(R.string.btn_done), next.getText().toString());
        // Done finishes the wizard and starts the Dashboard; the started intent is then read from
        // the shadow's queue.
        next.performClick();
        assertTrue(wizard.isFinishing());
        controller.pause();
        Intent dashboard = shadowOf(wizard).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(AppPreferences.isOnboardingWizardDone(app));

        // the refresh the wizard asked for brings the portal's entry into the diary, and the profile
        // (whose first voucher dates would close the Dashboard's dialogs)
        await(() -> {
            runQueuedWork();
            try (Cursor c = app.getContentResolver().query(ItemsContract.CONTENT_URI, new String[]{"glucose_value_mgdl"}, null, null, null)) {
                // The loop ends only when the first diary row holds 142 and the hashed e-mail is
                // stored, so both the diary refresh and the profile have arrived; otherwise it
                // returns null and await runs the queued work again.
                return c.moveToFirst() && c.getInt(0) == 142 && AppPreferences.getHashedEmail(app) != null ? true : null;
            }
        });

        // The disclaimer until it is accepted
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        // The disclaimer is an OptionsDialog added by tag after the Dashboard starts, so the test
        // waits for the fragment to appear; its title_id argument tells which OptionsDialog it is.
        OptionsDialog disclaimer = await(() -> (OptionsDialog) home.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG));
        assertEquals(R.string.dialog_title_evaluation_disclaimer, disclaimer.getArguments().getInt("title_id"));
        ((AlertDialog) disclaimer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handler store the acceptance before
        // the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.isEvaluationDisclaimerDone(app));

        // A fresh Dashboard without an intent: with the acceptance stored, no OptionsDialog is
        // added under that tag, even after the looper has run.
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG));
    }

    /** A rotation on the voucher page: the wizard goes on, and each page still shows its content once. */
    @Test
    public void theWizardGoesOnAfterARotation() throws Exception {
        PortalTestSupport.storeSignedIn(RuntimeEnvironment.getApplication(),
                PortalTestSupport.fullAccess("wizard-rotated@example.org", "Secret-123", ""));
        // The first Next moves from the welcome page to the voucher page, where the activity is
        // then recreated.
        ActivityController<OnboardingWizardActivity> controller = Robolectric.buildActivity(OnboardingWizardActivity.class).setup();
        controller.get().findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity as a configuration change does, so the views
        // must be looked up again on controller.get() rather than on the old instance.
        controller.recreate();
        OnboardingWizardActivity wizard = controller.get();
        // The recreated activity's Next moves on from the voucher page, so the pager must stand at
        // index 2.
        wizard.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = wizard.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // Only pages whose view holds the onboarding_wizard_fragment container are counted.
        // List.of(1, 1, 1) means three such pages with exactly one child each, so no page had its
        // content added a second time by the recreate.
        List<Integer> contents = new ArrayList<>(); // the welcome page has none
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup content = pager.getChildAt(i).findViewById(R.id.onboarding_wizard_fragment);
            if (content != null) contents.add(content.getChildCount());
        }
        assertEquals(List.of(1, 1, 1), contents);
    }
}
