/*
 * Runs the path from offline user to signed-in user against the local portal. An account is
 * registered and activated, and the process is started with the refused flag cleared. The
 * Dashboard's offline dialog then leads to the sign-in form, and the 2FA dialog gets the code from
 * the portal's last mail. The portal is shared by the class, settle runs after each test, and the
 * job scheduler is replaced by the recording shadow. The final checks read the stored preferences
 * and then use the stored token against the profile endpoint.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.portal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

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

import app.dialog.OfflineUserDialog;
import app.dialog.Token2faDialog;
import app.log.AppPreferences;

/**
 * An install that was used without an account (not refused, not signed in) gets the
 * OfflineUserDialog on the Dashboard; its button opens AddAccountActivity, where the password and
 * the mailed 2FA code sign in, the portal's profile is stored, and the Dashboard opens signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class AddAccountJobTest {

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
    public void anOfflineUserAddsTheAccountAndIsSignedInOnTheDashboard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The third argument is a JSON fragment with a leading comma. Its given_name and surname
        // are where the stored name "Olga Stein" checked below comes from.
        PortalTestSupport.registerAndActivate("olga@example.org", "Secret-123", ",\"given_name\":\"Olga\",\"surname\":\"Stein\"");
        PortalTestSupport.startProcess(ctx);
        // With refused false and nobody signed in, the install is in the offline-user state that
        // brings up OfflineUserDialog.
        AppPreferences.setRefusedUser(ctx, false);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DialogFragment offline = await(() -> (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag(OfflineUserDialog.TAG));
        offline.getDialog().findViewById(R.id.add_account_button).performClick();
        // The intent is read without waiting, so the button must start AddAccountActivity during
        // the click itself.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class, next).setup().get();
        ((EditText) add.findViewById(R.id.username)).setText("olga@example.org");
        ((EditText) add.findViewById(R.id.password)).setText("Secret-123");
        add.findViewById(R.id.btn_sign_in).performClick();

        // The fragment can be attached before its Dialog exists or shows. The wait therefore asks
        // for all three, so the views below can be found.
        Dialog token2fa = await(() -> {
            DialogFragment f = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag(Token2faDialog.TAG);
            return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f.getDialog() : null;
        });
        ((EditText) token2fa.findViewById(R.id.token_2fa_input)).setText(portal.lastMail("olga@example.org").code());
        token2fa.findViewById(R.id.verify_token_2fa_button).performClick();
        Intent home = await(() -> shadowOf(add).getNextStartedActivity());
        assertEquals(DashboardActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(AppPreferences.isSignedIn(ctx));
        assertEquals("Olga Stein", AppPreferences.getName(ctx));
        // A 200 here shows the portal accepts the stored token type and access token, not just
        // that they were saved.
        assertEquals(200, PortalTestSupport.open("GET", "/api/v2/profile/details/",
                AppPreferences.getTokenType(ctx) + " " + AppPreferences.getAccessToken(ctx), null).getResponseCode());
    }
}
