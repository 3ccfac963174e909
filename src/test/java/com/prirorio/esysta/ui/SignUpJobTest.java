/*
 * Fills SignUpActivity through its real widgets. The helper fill picks salutation, glucose unit
 * and carbohydrate unit from their list dialogs via pick, types the text fields and checks three
 * switches. The first test submits with a mismatched confirmation and checks that nothing was
 * mailed. It then fixes the confirmation, follows the mailed link through intent resolution to
 * ActivationActivity and hands that activity's response intent to SignInActivity. The second test
 * submits an address that is already registered, recreates the activity right after the click, and
 * expects the recreated instance to show the error.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.portal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialog.ItemSelectDialog;
import app.dialog.OptionSelectDialog;
import app.dialog.OptionsDialog;
import app.dialog.UnitPickerDialog;

/**
 * A new user registers on SignUpActivity (a mismatched e-mail confirmation is
 * refused first), goes on to the sign-in screen, and the activation link mailed by the portal,
 * opened as a VIEW intent, activates the account on ActivationActivity; SignInActivity then shows
 * the activated banner.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {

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
    public void aRegisteredAccountIsActivatedFromTheMailedLink() throws Exception {
        PortalTestSupport.startProcess(RuntimeEnvironment.getApplication());
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        fill(signUp, "Clara", "Vogel", "clara@example.org", "klara@example.org");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // Idling lets validation add its OptionsDialog before the asserts look for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signUp.getString(R.string.error_different_email),
                ((EditText) signUp.findViewById(R.id.email_confirm)).getError().toString());
        assertEquals(R.string.error_input_message, ((DialogFragment) signUp.getSupportFragmentManager()
                .findFragmentByTag(OptionsDialog.TAG)).getArguments().getInt("message_id"));
        // No mail shows that the invalid form never reached the portal.
        assertNull(portal.lastMail("clara@example.org"));

        // Only the confirmation is corrected; every other field keeps what fill typed.
        type(signUp, R.id.email_confirm, "clara@example.org");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // Success shows as the sign-up activity starting SignInActivity, which the activity's
        // shadow records.
        Intent registered = await(() -> shadowOf(signUp).getNextStartedActivity());
        assertEquals(SignInActivity.class.getName(), registered.getComponent().getClassName());

        // Takes the first https URL in the mail body as the activation link; find must run before
        // group, which throws if there was no match.
        Matcher link = Pattern.compile("https://\\S+").matcher(portal.lastMail("clara@example.org").text());
        link.find();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes this browsable
        // link to ActivationActivity, not just that the class exists.
        assertEquals(ActivationActivity.class.getName(), signUp.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The activity is built with the VIEW intent, so it reads the link from it the way a
        // browser launch would deliver it.
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, view).setup().get();
        // ActivationActivity reports the portal's answer by starting another activity; that intent
        // is passed into SignInActivity, which must then show the banner.
        Intent response = await(() -> shadowOf(activation).getNextStartedActivity());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, response).setup().get();
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.account_activation_frame).getVisibility());
        assertEquals(signIn.getString(R.string.activation_response_account_activated),
                ((TextView) signIn.findViewById(R.id.text_activation)).getText().toString());
    }

    /** Turned while the registration of an address already registered is pending, the new screen shows the error. */
    @Test
    public void turnedWhileRegisteringTheNewScreenShowsTheError() throws Exception {
        // Registering and activating the address first makes the later sign-up for the same
        // address fail at the portal.
        PortalTestSupport.registerAndActivate("rita@example.org", "Secret-123", "");
        PortalTestSupport.startProcess(RuntimeEnvironment.getApplication());
        ActivityController<SignUpActivity> screen = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity signUp = screen.get();
        fill(signUp, "Rita", "Roth", "rita@example.org", "rita@example.org");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // Recreates the activity right after the click; the error must reach the new instance, not
        // the destroyed one.
        screen.recreate();
        // After recreate, the controller's get returns the new instance.
        SignUpActivity turned = screen.get();
        DialogFragment error = await(() -> {
            DialogFragment d = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG);
            // Matching the title skips any other OptionsDialog shown under the same tag.
            return d != null && d.getArguments().getInt("title_id") == R.string.error_title ? d : null;
        });
        assertEquals(R.string.error_general, error.getArguments().getInt("message_id"));
    }

    /** The whole form, as the user fills it in, with this name and e-mail address (and its confirmation). */
    private static void fill(SignUpActivity signUp, String givenName, String surname, String email, String emailConfirm) {
        // Salutation takes the first item of its list.
        pick(signUp, R.id.salutation_view, ItemSelectDialog.TAG, 0);
        type(signUp, R.id.given_name, givenName);
        type(signUp, R.id.surname, surname);
        type(signUp, R.id.email, email);
        type(signUp, R.id.email_confirm, emailConfirm);
        type(signUp, R.id.password, "Secret-123");
        type(signUp, R.id.password_confirm, "Secret-123");
        // Glucose unit takes the item at position 1 of its list and carbohydrate unit the item at
        // position 2.
        pick(signUp, R.id.glucose_unit_view, UnitPickerDialog.TAG, 1);
        pick(signUp, R.id.carbohydrate_unit_view, OptionSelectDialog.TAG, 2);
        // Turns on both reference-value confirmation switches and the terms switch.
        for (int id : new int[]{R.id.confirm_min_reference_value_switch, R.id.confirm_max_reference_value_switch, R.id.terms_switch}) {
            ((CompoundButton) signUp.findViewById(id)).setChecked(true);
        }
    }

    private static void type(SignUpActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens a picker from its row and taps the item at that position of its list. */
    private static void pick(SignUpActivity screen, int row, String tag, int position) {
        // Clicking the row opens the picker fragment; the first idle commits it so that its
        // AlertDialog and list exist.
        screen.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getListView();
        // Builds the item view from the adapter and clicks it with the position as id, the same
        // way a tap on the list reaches the dialog's listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The second idle lets the selection's follow-up work finish before the next field is
        // touched.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
