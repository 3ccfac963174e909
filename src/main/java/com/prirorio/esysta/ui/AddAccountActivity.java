/*
 * Signs a user in from a username and password form. attemptSignIn validates the fields, shows a
 * progress dialog that cannot be cancelled, registers a new SignInEventHandler on the repository
 * bus and requests an access token. The handler turns each outcome event into a dialog. On full
 * access it stores the hashed password and requests the profile, with this activity as the
 * callback. A successful profile response is copied into AppPreferences, the user is marked signed
 * in, and the dashboard opens while a set of sync requests is queued.
 */
package com.prirorio.esysta.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Profile;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.OptionsDialog;
import app.dialog.Token2faDialog;
import app.events.AccessTokenLoadedEvent;
import app.events.AccountNotActivatedEvent;
import app.events.Flag;
import app.events.ForbiddenEvent;
import app.events.FullAccessEvent;
import events.InvalidGrantEvent;
import app.log.AppPreferences;
import app.log.DialogHelper;
import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddAccountActivity extends AppCompatActivity implements View.OnClickListener, Callback<Profile> {
    /**
     * Set by attemptSignIn and read by the handler when full access arrives, so it holds the value
     * from the attempt in progress.
     */
    CharSequence password;
    /**
     * True between onPause and onResume. While it is set, showMessageDialog does not show its
     * message.
     */
    private boolean paused;
    private MaterialEditText passwordField;
    private SwitchCompat trustDeviceSwitch;
    private MaterialEditText usernameField;
    CharSequence username;
    /** Handler of the sign-in attempt in progress, or null when no chain is running. */
    private SignInEventHandler signInEventHandler;

    /**
     * attemptSignIn keeps at most one instance registered. Every handler method except
     * onAccessTokenLoadedEvent unregisters the handler after reacting, which ends the chain.
     */
    private class SignInEventHandler {
        SignInEventHandler() {
        }

        @Subscribe
        public void onAccessTokenLoadedEvent(AccessTokenLoadedEvent accessTokenLoadedEvent) {
            // Shows the Token2faDialog and leaves the handler registered, so the events that
            // follow still reach it.
            AddAccountActivity.this.showSignInFailedDialog();
        }

        @Subscribe
        public void onAccountNotActivatedEvent(AccountNotActivatedEvent accountNotActivatedEvent) {
            AddAccountActivity.this.showMessageDialog(R.string.error_title_sign_in_account_not_activated, R.string.error_msg_account_not_activated);
            unregisterHandler(this);
        }

        @Subscribe
        public void onApiErrorEvent(Flag flag) {
            // An enabled flag selects the no-data-connection message; otherwise the general error
            // is shown.
            AddAccountActivity.this.showMessageDialog(R.string.error_title, flag.isEnabled() ? R.string.no_data_connection : R.string.error_general);
            unregisterHandler(this);
        }

        @Subscribe
        public void onForbiddenEvent(ForbiddenEvent forbiddenEvent) {
            AddAccountActivity.this.showMessageDialog(R.string.error_title_sign_in_account_not_activated, R.string.error_msg_sign_in);
            unregisterHandler(this);
        }

        @Subscribe
        public void onFullAccessEvent(FullAccessEvent fullAccessEvent) {
            // Only a hash of the password is stored. The profile request reports back through
            // success or failure below.
            AppPreferences.setHashedPassword(AddAccountActivity.this, DialogHelper.hash(AddAccountActivity.this.password));
            Application.getInstance().getRestApi().getProfile(AddAccountActivity.this);
            unregisterHandler(this);
        }

        @Subscribe
        public void onInvalidGrantEvent(InvalidGrantEvent invalidGrantEvent) {
            AddAccountActivity.this.showMessageDialog(R.string.error_title_sign_in, R.string.error_msg_sign_in);
            unregisterHandler(this);
        }
    }

    private void attemptSignIn() {
        boolean valid;
        this.username = this.usernameField.getText();
        this.password = this.passwordField.getText();
        // Both fields are checked before the result is used, so an empty username and an empty
        // password each get their own error in one pass.
        if (TextUtils.isEmpty(this.username)) {
            this.usernameField.setError(getString(R.string.error_missing));
            valid = false;
        } else {
            valid = true;
        }
        if (TextUtils.isEmpty(this.password)) {
            this.passwordField.setError(getString(R.string.error_missing));
            valid = false;
        }
        if (valid) {
            showProgressDialog();
            // The older handler is unregistered first, so two handlers never react to the same
            // events.
            if (signInEventHandler != null) {
                unregisterHandler(signInEventHandler);
            }
            signInEventHandler = new SignInEventHandler();
            Application.getInstance().getRepository().register(signInEventHandler);
            Application.getInstance().getSessionManager().requestAccessToken(this.username, this.password);
        }
    }

    private void unregisterHandler(SignInEventHandler handler) {
        Application.getInstance().getRepository().unregister(handler);
        // The field is cleared only while it still points at this handler, so a handler from an
        // earlier attempt cannot drop the current one.
        if (signInEventHandler == handler) {
            signInEventHandler = null;
        }
    }

    private void goToDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK leaves the dashboard as the only
        // activity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The sync requests are queued after the dashboard start; the HbA1c request gets the
        // current time in milliseconds.
        SyncRequests.requestRefresh(this);
        SyncRequests.requestCurrentEvaluation(this);
        SyncRequests.requestEmpowermentScore(this);
        SyncRequests.requestHba1c(this, System.currentTimeMillis());
        SyncRequests.requestBondedDevices(this);
        SyncRequests.requestDoctorList(this);
    }

    private void showMessageDialog(int titleId, int messageId) {
        // Dismissing by OptionsDialog.TAG also removes the progress dialog, which uses the same
        // tag. While paused, this dismissal still happens but no message replaces it.
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
        OptionsDialog optionsDialog = new OptionsDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("title_id", titleId);
        bundle.putInt("message_id", messageId);
        bundle.putInt("positive_button_id", android.R.string.ok);
        optionsDialog.setArguments(bundle);
        if (!this.paused) {
            DialogHelper.showDialog(getSupportFragmentManager(), optionsDialog, OptionsDialog.TAG);
        }
    }

    private void showProgressDialog() {
        OptionsDialog optionsDialog = new OptionsDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("title_id", R.string.title_sign_in);
        bundle.putInt("view_id", R.layout.dialog_progress);
        bundle.putBoolean("indeterminate", true);
        bundle.putInt("message_id", R.string.please_wait);
        optionsDialog.setArguments(bundle);
        optionsDialog.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), optionsDialog, OptionsDialog.TAG);
    }

    private void showSignInFailedDialog() {
        Token2faDialog token2faDialog = new Token2faDialog();
        token2faDialog.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), token2faDialog, Token2faDialog.TAG);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        showMessageDialog(R.string.error_title, R.string.error_general);
    }

    @Override
    public void success(Profile profile, Response response) {
        AppPreferences.setName(this, profile.getName());
        // Email and username are trimmed and lower-cased before hashing, so " Anna " and "anna"
        // give the same hash.
        AppPreferences.setHashedEmail(this, DialogHelper.hash(profile.getEmail().trim().toLowerCase()));
        AppPreferences.setHashedUsername(this, DialogHelper.hash(profile.getUsername().trim().toLowerCase()));
        AppPreferences.setGlucoseLimitLow(this, profile.getGlucoseLimits().getLow());
        AppPreferences.setGlucoseLimitHigh(this, profile.getGlucoseLimits().getHigh());
        AppPreferences.setPortalGlucoseUnit(this, profile.getGlucoseUnit());
        AppPreferences.setCarbohydrateUnit(this, profile.getCarbohydrateUnit());
        AppPreferences.setVoucherFeaturesAssistant(this, profile.getVoucherFeatures().getAssistant());
        AppPreferences.setVoucherFeaturesConnect(this, profile.getVoucherFeatures().getConnect());
        AppPreferences.setSurveySwitch(this, profile.getSurveyConsent());
        AppPreferences.setDataAnalysisSwitch(this, profile.getDataConsent());
        // Users registered within the last 14 days count as new.
        AppPreferences.setNewUser(this, System.currentTimeMillis() < profile.getRegistrationDate() + 1209600000L);
        AppPreferences.setRefusedUser(this, false);
        AppPreferences.markSignedIn(this);
        AppPreferences.setTrustedDevice(this, this.trustDeviceSwitch.isChecked());
        DialogHelper.onSignedIn(this);
        goToDashboard();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clicks from any view other than the two buttons do nothing.
        if (id != R.id.btn_sign_in) {
            if (id == R.id.btn_sign_up_after) {
                Intent intent = new Intent(this, SignUpActivity.class);
                intent.setAction("com.prirorio.esysta.action.EXISTING_SETTINGS");
                startActivity(intent);
                return;
            }
            return;
        }
        attemptSignIn();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_account);
        this.trustDeviceSwitch = (SwitchCompat) findViewById(R.id.trust_device_switch);
        this.usernameField = (MaterialEditText) findViewById(R.id.username);
        this.passwordField = (MaterialEditText) findViewById(R.id.password);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_sign_up_after).setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
    }

    @Override
    protected void onDestroy() {
        // A screen recreated for a configuration change leaves the chain to its handler.
        if (signInEventHandler != null && isFinishing()) {
            unregisterHandler(signInEventHandler);
        }
        super.onDestroy();
    }
}
