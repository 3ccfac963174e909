/*
 * Runs the sign-in screen: it checks that both fields are filled in, shows a progress dialog and
 * asks the session manager for an access token. Each attempt gets a new EventSubscriber registered
 * on the repository bus. That subscriber then follows a chain of events: a loaded token opens the
 * 2FA dialog, and full access stores the password hash and queues a profile request. An updated
 * profile stores sign-in flags and requests bonded devices, whose arrival requests the doctor
 * list, and the loaded doctor list starts onboarding. Error events end the chain with a message
 * dialog. The activity also handles launch intents that carry an activation result or a
 * registration notice.
 */
package com.prirorio.esysta.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.service.SyncService;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.ActivationResponseDialog;
import app.dialog.OptionsDialog;
import app.dialog.Token2faDialog;

import app.events.AccessTokenLoadedEvent;
import app.events.AccountNotActivatedEvent;
import app.events.BondedDevicesLoadedEvent;
import app.events.DoctorListLoadedEvent;
import app.events.Flag;
import app.events.ForbiddenEvent;
import app.events.FullAccessEvent;
import events.InvalidGrantEvent;
import app.events.ProfileUpdatedEvent;

import app.log.AppPreferences;
import app.log.DialogHelper;
import app.log.Logger;

import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;

import androidx.core.app.JobIntentService;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tag passed to Logger.debug for each message from this screen.
     */
    private static final String logTag = "SignInActivity";

    private MaterialEditText usernameField;
    private MaterialEditText passwordField;
    /**
     * Trimmed username captured by the last attemptSignIn and passed to requestAccessToken.
     */
    private CharSequence username;
    /**
     * Raw password text, not trimmed, from the last attempt; onFullAccessEvent reads it later to
     * store its hash, so it must be set before the token request starts.
     */
    private CharSequence password;
    private SwitchCompat trustDeviceSwitch;
    private ImageView passwordVisibleIcon;
    /**
     * True between onPause and onResume; while it is set, displayMessageDialog builds its dialog
     * but does not show it.
     */
    private boolean paused;
    /** Subscriber of the sign-in attempt in progress, or null when no chain is running. */
    private EventSubscriber eventSubscriber;

    /**
     * Handles an activation-result launch, renders the password-reset link and shows the
     * registration notice on first creation. It also wires the password-visibility toggle and the
     * sign-in button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        Intent intent = getIntent();
        // Reads the extras with a null check on the intent, so a launch without an intent or
        // without extras skips the activation handling.
        Bundle extras = (intent == null) ? null : intent.getExtras();
        // A missing boolean extra reads as false, so only launches that set it explicitly show
        // activation feedback.
        if (extras != null && extras.getBoolean("com.prirorio.esysta.extra.IS_ACTIVATION_RESPONSE")){
            Logger.debug(logTag, "Handle activation response");
            handleActivationResponse(extras);
        }
        Logger.debug(logTag, "Show sign in activity");

        TextView resetPasswordTextView = findViewById(R.id.password_reset_text_view);
        // The reset string resource is a format string whose placeholder gets the portal link.
        // LinkMovementMethod below makes that HTML anchor tappable.
        String passwordResetHtmlString = String.format(getString(R.string.password_reset),
                "https://portal.example");
        resetPasswordTextView.setText(Html.fromHtml(passwordResetHtmlString, Html.FROM_HTML_MODE_LEGACY));
        resetPasswordTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Requiring a null savedInstanceState shows the notice only on first creation, not again
        // when the screen is recreated.
        if (savedInstanceState == null && intent != null
                && TextUtils.equals("com.prirorio.esysta.action.REGISTERED", intent.getAction())) {
            showRegisteredDialog();
        }

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        trustDeviceSwitch = findViewById(R.id.trust_device_switch);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);

        usernameField.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        passwordField.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);

        passwordVisibleIcon = findViewById(R.id.password_visible_icon);

        // The toggle compares the whole input type. Exactly TEXT|PASSWORD switches to
        // TEXT|VISIBLE_PASSWORD, and any other value, including the visible one, switches back to
        // TEXT|PASSWORD.
        passwordVisibleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle between hidden and visible password text
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                        | ((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) == passwordField.getInputType() ?
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Reapplied after each input-type change so both the hidden and the visible mode
                // use the default typeface.
                passwordField.setTypeface(Typeface.DEFAULT);
                // Moves the cursor after the last character so typing continues at the end after
                // the switch.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        findViewById(R.id.btn_sign_in).setOnClickListener(this);
    }

    /**
     * Starts the new intent as a fresh instance and finishes this one, so onCreate handles its
     * extras and action again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startActivity(intent);
        finish();
    }

    /**
     * The activity registers itself on the repository only while resumed. The per-attempt
     * subscriber is registered separately and stays registered across pauses.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        Application.getInstance().getRepository().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // A screen recreated for a configuration change leaves the chain to its subscriber.
        if (eventSubscriber != null && isFinishing()) {
            unregisterSubscriber(eventSubscriber);
        }
        super.onDestroy();
    }

    /**
     * Unregisters the given subscriber and clears the field only if it is still the current one. A
     * subscriber from an earlier attempt that ends late therefore leaves a newer attempt's
     * reference intact.
     */
    private void unregisterSubscriber(EventSubscriber subscriber) {
        Application.getInstance().getRepository().unregister(subscriber);
        if (eventSubscriber == subscriber) {
            eventSubscriber = null;
        }
    }

    /**
     * getInt returns 0 when the code extra is missing. Only 204 counts as success and shows the
     * inline frame; any other value, 0 included, hides the frame and hands the code to
     * ActivationResponseDialog.
     */
    private void handleActivationResponse(Bundle extras){
        int activationResponse = extras.getInt("com.prirorio.esysta.extra.ACTIVATION_RESPONSE");
        FrameLayout activationFeedbackFrame = findViewById(R.id.account_activation_frame);
        if (activationResponse == 204){
            Logger.debug(logTag, "Successful Activation");
            TextView feedbackText = findViewById(R.id.text_activation);
            String feedbackMsg = getString(R.string.activation_response_account_activated);
            // When AppPreferences.isDigaStatus is true, a second sentence is appended after a
            // space.
            if(AppPreferences.isDigaStatus(getApplicationContext())){
                feedbackMsg = feedbackMsg.concat(" ").concat(
                        getString(R.string.activation_response_account_activated_diga));
            }
            feedbackText.setText(feedbackMsg);
            activationFeedbackFrame.setVisibility(View.VISIBLE);
        } else {
            activationFeedbackFrame.setVisibility(View.GONE);
            ActivationResponseDialog activationResponseDialog = new ActivationResponseDialog(this);
            activationResponseDialog.show();
            activationResponseDialog.showActivationResponse(activationResponse);
        }
    }

    /**
     * The progress dialog uses the same OptionsDialog tag, so dismissing by tag first replaces it
     * with this message. While paused, the dialog is built but never shown, and the progress
     * dialog is already gone.
     */
    private void displayMessageDialog(int titleId, int messageId) {
        // first dismiss potentially open progress dialog
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);

        OptionsDialog dialog = new OptionsDialog();

        Bundle argument = new Bundle();
        argument.putInt("title_id", titleId);
        argument.putInt("message_id", messageId);
        argument.putInt("positive_button_id", android.R.string.ok);
        dialog.setArguments(argument);

        if (!paused) {
            DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
        }
    }

    /**
     * Shows a non-cancelable, indeterminate progress dialog under OptionsDialog.TAG. The next
     * displayMessageDialog removes it through that shared tag.
     */
    private void showProgressDialog() {
        OptionsDialog dialog = new OptionsDialog();

        Bundle argument = new Bundle();
        argument.putInt("title_id", R.string.title_sign_in);
        argument.putInt("view_id", R.layout.dialog_progress);
        argument.putBoolean("indeterminate", true);
        argument.putInt("message_id", R.string.please_wait);
        dialog.setArguments(argument);
        dialog.setCancelable(false);


        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * Notice shown once after registration, with only an OK button.
     */
    private void showRegisteredDialog() {
        OptionsDialog dialog = new OptionsDialog();

        Bundle argument = new Bundle();
        argument.putInt("title_id", R.string.dialog_title_almost_complete_reg);
        argument.putInt("message_id", R.string.dialog_msg_almost_complete_reg);
        argument.putInt("positive_button_id", android.R.string.ok);
        dialog.setArguments(argument);

        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * Opens the non-cancelable two-factor dialog under its own tag, so it does not replace an
     * OptionsDialog.
     */
    private void showNoticeDialog() {
        Token2faDialog dialog = new Token2faDialog();
        dialog.setCancelable(false);

        DialogHelper.showDialog(getSupportFragmentManager(), dialog, Token2faDialog.TAG);
    }

    /**
     * Checks both fields before returning, so both errors can show at once. For example, a
     * username of three spaces trims to empty and gets the missing error even when the password is
     * filled in.
     */
    private void attemptSignIn() {
        username = usernameField.getText().toString().trim();
        password = passwordField.getText();

        boolean ok = true;
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.error_missing));
            ok = false;
        }
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_missing));
            ok = false;
        }

        if (ok) {
            // The progress dialog stays until an error dialog replaces it or onProfileUpdatedEvent
            // hides the progress indicator.
            showProgressDialog();
            // A new subscriber is registered on every attempt, before signIn is called, so no
            // result event is posted before a subscriber exists. The previous one is released.
            if (eventSubscriber != null) {
                unregisterSubscriber(eventSubscriber);
            }
            eventSubscriber = new EventSubscriber();
            Application.getInstance().getRepository().register(eventSubscriber);
            Application.getInstance().getSessionManager().requestAccessToken(username, password);
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task, this screen included, so Back
     * does not return to sign-in.
     */
    private void startOnboardingWizard() {
        Intent onboardingIntent = new Intent(this, OnboardingWizardActivity.class);
        onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(onboardingIntent);
    }

    /**
     * Hides the keyboard before validation so field errors and dialogs are not covered.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sign_in) {
            DialogHelper.hideKeyboard(this);
            attemptSignIn();
        }
    }

    /**
     * Kept apart from the activity so it stays registered while the activity is paused between
     * onPause and onResume. Each handler that ends the chain, whether by error or by success,
     * unregisters this instance.
     */
    private class EventSubscriber {
        @Subscribe
        public void onApiErrorEvent(Flag e) {
            Application.getInstance().wipeAllData(false, false, false);
            int titleId = e.isEnabled() ? R.string.no_data_connection : R.string.error_title_sign_in_account_not_activated;
            int messageId = e.isEnabled() ? -1 : R.string.error_general;
            displayMessageDialog(titleId, messageId);
            unregisterSubscriber(this);
        }

        @Subscribe
        public void onAccountNotActivatedEvent(AccountNotActivatedEvent event) {
            displayMessageDialog(R.string.error_title_sign_in_account_not_activated, R.string.error_msg_sign_in_account_not_activated);
            unregisterSubscriber(this);
        }

        /**
         * Does not unregister, because the chain continues with the later full-access and profile
         * events.
         */
        @Subscribe
        public void onAccessTokenLoadedEvent(AccessTokenLoadedEvent event) {
            showNoticeDialog();
        }

        @Subscribe
        public void onProfileUpdatedEvent(ProfileUpdatedEvent event) {
            // Sets the refused flag to false, marks the user signed in and saves the trust switch
            // before hiding progress and requesting bonded devices, the next step.
            AppPreferences.setRefusedUser(SignInActivity.this, false);
            AppPreferences.markSignedIn(SignInActivity.this);
            AppPreferences.setTrustedDevice(SignInActivity.this, trustDeviceSwitch.isChecked());
            DialogHelper.hideProgressIndicator(SignInActivity.this);
            SyncRequests.requestBondedDevices(SignInActivity.this);
        }

        @Subscribe
        public void onBondedDevicesLoadedEvent(BondedDevicesLoadedEvent event) {
            SyncRequests.requestDoctorList(SignInActivity.this);
        }

        /**
         * Last step of a successful chain: it opens onboarding and releases this subscriber.
         */
        @Subscribe
        public void onDoctorListLoadedEvent(DoctorListLoadedEvent event) {
            startOnboardingWizard();
            unregisterSubscriber(this);
        }

        @Subscribe
        public void onForbiddenEvent(ForbiddenEvent e) {
            displayMessageDialog(R.string.error_title_sign_in_account_not_activated, R.string.error_msg_sign_in);
            unregisterSubscriber(this);
        }

        @Subscribe
        public void onInvalidGrantEvent(InvalidGrantEvent e) {
            displayMessageDialog(R.string.error_title_sign_in, R.string.error_msg_sign_in);
            unregisterSubscriber(this);
        }

        /**
         * Stores the hash of the password captured in attemptSignIn. It then queues a profile
         * request on SyncService with work id 100, whose result arrives as ProfileUpdatedEvent.
         */
        @Subscribe
        public void onFullAccessEvent(FullAccessEvent event) {
            AppPreferences.setHashedPassword(SignInActivity.this, DialogHelper.hashPassword(password));

            Intent intent = SyncRequests.buildIntent(SignInActivity.this, "com.prirorio.esysta.action.REQUEST_PROFILE", null);
            JobIntentService.enqueueWork(SignInActivity.this, SyncService.class, 100, intent);
        }
    }
}
