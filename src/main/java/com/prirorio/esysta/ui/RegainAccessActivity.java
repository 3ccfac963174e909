/*
 * Lets a user whose session has lapsed sign back in on this device, and accepts only the account
 * whose hashed username or email is stored in preferences. A sign-in click checks the input,
 * registers an inner event handler on the repository bus, and then either refreshes the token or
 * asks the session manager to regain access. The handler's subscribed methods react to each
 * result. On some errors they wipe local data and request a new access token. Shared flags
 * (subscribed, refreshingToken, regainRequested, paused) decide which branch each event takes, and
 * a profile update finally opens the dashboard.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.ApiError;
import com.prirorio.esysta.service.SyncService;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.OptionsDialog;
import app.dialog.Token2faDialog;

import app.log.AppPreferences;
import app.log.DialogHelper;

import app.events.AccessTokenLoadedEvent;
import app.events.ProfileUpdatedEvent;
import app.events.FullAccessEvent;
import app.events.RegainedAccessEvent;
import events.InvalidGrantEvent;
import app.events.ErrorResult;
import app.events.Flag;
import app.events.ForbiddenEvent;

import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;

import androidx.core.app.JobIntentService;

public class RegainAccessActivity extends AppCompatActivity implements View.OnClickListener
{
    private MaterialEditText usernameField;
    private MaterialEditText passwordField;
    private ImageView passwordVisibleIcon;
    private SwitchCompat trustDeviceSwitch;
    /**
     * Kept separate from the activity so it can be registered for the length of one sign-in
     * attempt; subscribed records whether it is currently on the bus.
     */
    private RegainAccessActivity.EventHandler eventHandler;
    /**
     * Set in onPause and cleared in onResume; showErrorDialog checks it so no dialog is shown
     * while the activity is in the background.
     */
    private boolean paused;
    private boolean subscribed;
    /**
     * True from the refreshToken() call until a full-access or regain-failed event clears it;
     * while it is set, invalid-grant errors are not shown to the user.
     */
    private boolean refreshingToken;
    /**
     * Set when regainAccess() wipes data, and never cleared in this class; from then on,
     * full-access and profile events take the full sign-in path.
     */
    private boolean regainRequested;
    /**
     * Captured on each click and read later by the event handler, so they hold the values from the
     * latest attempt.
     */
    CharSequence usernameText;
    CharSequence passwordText;
    /**
     * Loaded in onCreate and null when nothing is stored; the device-account check and the offline
     * fallback run only when these are present.
     */
    CharSequence hashedUsername;
    CharSequence hashedEmail;
    CharSequence hashedPassword;

    private void openDashboard()
    {
        // Unregistering first means events that arrive after the dashboard starts cannot trigger a
        // second navigation.
        if (subscribed)
        {
            Application.getInstance().getRepository().unregister(eventHandler);
            subscribed = false;
        }

        AppPreferences.setGuiLock(this, false);
        AppPreferences.setTrustedDevice(this, trustDeviceSwitch.isChecked());

        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // These sync requests are queued after the dashboard is launched, so its data loads in the
        // background.
        SyncRequests.requestRefresh(this);
        SyncRequests.requestCurrentEvaluation(this);
        SyncRequests.requestEmpowermentScore(this);
        SyncRequests.requestHba1c(this, System.currentTimeMillis());
        SyncRequests.requestBondedDevices(this);
        SyncRequests.requestDoctorList(this);
    }

    private void showErrorDialog(int titleId, int messageId)
    {
        // The progress dialog uses the same tag, so dismissing it here lets the error dialog
        // replace the spinner.
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);

        OptionsDialog dialog = new OptionsDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("title_id", titleId);
        arguments.putInt("message_id", messageId);
        arguments.putInt("positive_button_id", android.R.string.ok);
        dialog.setArguments(arguments);

        // When paused, the dialog is built and then dropped, and the dismissal above still takes
        // effect.
        if (!paused)
        {
            DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
        }
    }

    private void showProgressDialog()
    {
        OptionsDialog dialog = new OptionsDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("title_id", R.string.title_sign_in);
        arguments.putInt("view_id", R.layout.dialog_progress);
        arguments.putBoolean("indeterminate", true);
        arguments.putInt("message_id", R.string.please_wait);
        dialog.setArguments(arguments);
        // Not cancelable, so it stays up until a dialog under the same tag dismisses it.
        dialog.setCancelable(false);

        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    private void showToken2faDialog()
    {
        DialogFragment dialog = new Token2faDialog();
        dialog.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, Token2faDialog.TAG);
    }

    private void regainAccess()
    {
        // Set before the request so the events it produces take the regainRequested branches.
        regainRequested = true;

        Application.getInstance().wipeAllData(false, false, false);
        Application.getInstance().getSessionManager().requestAccessToken(usernameText, passwordText);
    }

    private void signIn()
    {
        boolean hasErrors = false;
        usernameText = usernameField.getText();
        passwordText = passwordField.getText();

        if (TextUtils.isEmpty(usernameText))
        {
            usernameField.setError(getString(R.string.error_missing));
            hasErrors = true;
        }

        if (TextUtils.isEmpty(passwordText))
        {
            passwordField.setError(getString(R.string.error_missing));
            hasErrors = true;
        }

        // Only the account stored on this device may regain access.
        if (hashedUsername != null && hashedEmail != null)
        {
            if (!DialogHelper.hash(usernameText.toString().trim().toLowerCase()).equals(hashedUsername) && !DialogHelper.hash(usernameText.toString().trim().toLowerCase()).equals(hashedEmail))
            {
                showErrorDialog(R.string.error_title_sign_in, R.string.error_msg_sign_in);
                hasErrors = true;
            }
        }

        // Missing fields and a wrong account each mark the attempt as failed, so no request is
        // sent and no handler is registered.
        if (!hasErrors)
        {
            showProgressDialog();

            if (!subscribed)
            {
                Application.getInstance().getRepository().register(eventHandler);
                subscribed = true;
            }

            // An invalid token goes through refresh first; its full-access event then calls
            // regainAccess with the captured credentials.
            if (!Application.getInstance().getSessionManager().checkTokenValid(false))
            {
                refreshingToken = true;
                Application.getInstance().getSessionManager().refreshToken();
            }
            else
            {
                Application.getInstance().getSessionManager().regainAccess(usernameText, passwordText);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_sign_in:
                DialogHelper.hideKeyboard(this);
                signIn();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regain_access);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        TextView passwordResetTextView = (TextView) findViewById(R.id.password_reset_text_view);
        passwordResetTextView.setMovementMethod(LinkMovementMethod.getInstance());
        passwordResetTextView.setText(Html.fromHtml(String.format(getString(R.string.password_reset), "https://portal.example"), Html.FROM_HTML_MODE_LEGACY));

        if (eventHandler == null)
        {
            eventHandler = new RegainAccessActivity.EventHandler();
        }

        hashedUsername = AppPreferences.getHashedUsername(this);
        hashedEmail = AppPreferences.getHashedEmail(this);
        hashedPassword = AppPreferences.getHashedPassword(this);

        trustDeviceSwitch = (SwitchCompat) findViewById(R.id.trust_device_switch);
        usernameField = (MaterialEditText) findViewById(R.id.username);
        passwordField = (MaterialEditText) findViewById(R.id.password);
        usernameField.setAutofillHints("username");
        passwordField.setAutofillHints("password");

        passwordVisibleIcon = (ImageView) findViewById(R.id.password_visible_icon);
        passwordVisibleIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggle between hidden and visible password text.
                int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                // Only the exact hidden-password type switches to visible; any other type,
                // including the visible one, switches back to hidden.
                if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
                {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
                passwordField.setInputType(inputType);
                // Resetting the typeface keeps the font the same after the input type changes.
                passwordField.setTypeface(Typeface.DEFAULT);
                // Moves the cursor back to the end of the text after the input type changes.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        findViewById(R.id.btn_sign_in).setOnClickListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
        Application.getInstance().getRepository().register(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Needed only when the activity is destroyed before openDashboard has unregistered the
        // handler; subscribed is not reset here.
        if (subscribed)
        {
            Application.getInstance().getRepository().unregister(eventHandler);
        }
    }

    // region Inner type: EventHandler
    private class EventHandler
    {
        // region Event Handling Methods
        @Subscribe
        public void onAccessTokenLoadedEvent(AccessTokenLoadedEvent event)
        {
            // A loaded access token means a second factor is required, so the non-cancelable token
            // dialog takes over the flow.
            showToken2faDialog();
        }

        @Subscribe
        public void onApiErrorEvent(Flag event)
        {
            int titleId;
            int messageId;

            // Without a connection, credentials matching the stored hashes still grant access.
            if (hashedUsername != null && hashedEmail != null && hashedPassword != null)
            {
                // Offline fallback: the username must match the username or email hash, and the
                // password hash must also match. Only then is the dashboard opened without a
                // server response.
                if ((DialogHelper.hash(usernameText.toString().trim().toLowerCase()).equals(hashedUsername) || DialogHelper.hash(usernameText.toString().trim().toLowerCase()).equals(hashedEmail)) && DialogHelper.hash(passwordText).equals(hashedPassword))
                {
                    openDashboard();
                    return;
                }

                titleId = R.string.error_title_sign_in;
                messageId = R.string.error_msg_sign_in;
            }
            else if (event.isEnabled())
            {
                titleId = R.string.no_data_connection;
                messageId = -1;
            }
            else
            {
                titleId = R.string.error_title_sign_in_account_not_activated;
                messageId = R.string.error_general;
            }

            showErrorDialog(titleId, messageId);
        }

        @Subscribe
        public void onForbiddenEvent(ForbiddenEvent event)
        {
            showErrorDialog(R.string.error_title_sign_in_account_not_activated, R.string.error_msg_sign_in);
        }

        // region Full Access Event
        @Subscribe
        public void onFullAccessEvent(FullAccessEvent event)
        {
            // After a full regain, the new password hash is saved and a profile request is queued
            // as job 100. Otherwise this event ends a token refresh, and the regain call proceeds.
            if (regainRequested)
            {
                AppPreferences.setHashedPassword(RegainAccessActivity.this, DialogHelper.hash(passwordText));
                Intent intent = SyncRequests.buildIntent(RegainAccessActivity.this, "com.prirorio.esysta.action.REQUEST_PROFILE", null);
                JobIntentService.enqueueWork(RegainAccessActivity.this, SyncService.class, 100, intent);
            }
            else
            {
                refreshingToken = false;
                Application.getInstance().getSessionManager().regainAccess(usernameText, passwordText);
            }

        }
        // endregion

        // region Invalid Grant Event
        @Subscribe
        public void onInvalidGrantEvent(InvalidGrantEvent event)
        {
            // During a refresh, an invalid grant is handled by onRegainAccessFailedEvent instead
            // of being shown.
            if (!refreshingToken)
            {
                showErrorDialog(R.string.error_title_sign_in, R.string.error_msg_sign_in);
            }
        }
        // endregion

        // region Profile Updated Event
        @Subscribe
        public void onProfileUpdatedEvent(ProfileUpdatedEvent event)
        {
            // Marking the user as signed in applies only after a full regain; either way, a
            // profile update ends the flow on the dashboard.
            if (regainRequested)
            {
                AppPreferences.setRefusedUser(RegainAccessActivity.this, false);
                AppPreferences.markSignedIn(RegainAccessActivity.this);
                DialogHelper.onSignedIn(RegainAccessActivity.this);
            }
            openDashboard();
        }
        // endregion

        // region Regain Access Failed Event
        @Subscribe
        public void onRegainAccessFailedEvent(ErrorResult event)
        {
            // A session timeout clears refreshingToken first, so the block below cannot start a
            // second regain for the same event.
            if (event.getCode() == 403 && event.getError() == ApiError.Error.SESSION_TIMEOUT)
            {
                refreshingToken = false;
                regainAccess();
            }

            // An invalid token always leads to a full regain, whether or not a refresh was
            // running.
            if (event.getCode() == 401 && event.getError() == ApiError.Error.INVALID_TOKEN)
            {
                regainAccess();
            }

            // Example: a 403 INVALID_GRANT while refreshing skips both checks above, then clears
            // the flag here and starts a full regain; the same error outside a refresh does
            // nothing.
            if (refreshingToken)
            {
                refreshingToken = false;

                if (event.getCode() == 403 && event.getError() == ApiError.Error.INVALID_GRANT)
                {
                    regainAccess();
                }
            }
        }
        // endregion

        // region Regained Access Event
        @Subscribe
        public void onRegainedAccessEvent(RegainedAccessEvent event)
        {
            // Stores the hash of the password that just worked, so the offline fallback in
            // onApiErrorEvent matches it later, then requests the profile that leads to the
            // dashboard.
            AppPreferences.setHashedPassword(RegainAccessActivity.this, DialogHelper.hash(passwordText));
            Intent intent = SyncRequests.buildIntent(RegainAccessActivity.this, "com.prirorio.esysta.action.REQUEST_PROFILE", null);
            JobIntentService.enqueueWork(RegainAccessActivity.this, SyncService.class, 100, intent);
        }
        // endregion
        // endregion
    }
    // endregion
}
