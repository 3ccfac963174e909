/*
 * Shows the start screen, whose three buttons open sign-in, sign-up or the product tour. On
 * creation it requests a status sync and shows an error dialog when launched with the
 * invalid-grant or session-timeout action. It also offers a release-update dialog when the stored
 * OS release differs from the running one and the device is compatible. While resumed, it is
 * registered on the application's repository so that its Otto subscriber can store the device
 * release once the release notice is clicked.
 */
package com.prirorio.esysta.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;

import app.dialog.OptionsDialog;

import app.events.DialogClickEvent;

import app.sync.SyncRequests;

import app.log.AppPreferences;

import app.log.DeviceSupport;

import app.log.DialogHelper;

public class StartScreenActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Set in onPause and cleared in onResume; starts false, so dialogs requested during onCreate
     * are shown.
     */
    private boolean paused;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);

        SyncRequests.requestDigaStatus(this);

        // The null check limits the error dialog to the first creation, so recreating the activity
        // with the same intent does not raise it again.
        if (TextUtils.equals("com.prirorio.esysta.action.INVALID_GRANT", getIntent().getAction())
                && savedInstanceState == null) {
            showErrorDialog(R.string.error_title_invalid_grant,
                    R.string.error_msg_invalid_grant);
        }

        if (TextUtils.equals("com.prirorio.esysta.action.SESSION_TIMEOUT", getIntent().getAction())
                && savedInstanceState == null) {
            showErrorDialog(R.string.error_title_session_timeout,
                    R.string.error_msg_session_timeout);
        }

        // storeDeviceRelease in onDialogClickEvent updates the stored release, so this dialog
        // keeps appearing on each creation until the notice is clicked.
        if (!TextUtils.equals(Build.VERSION.RELEASE, AppPreferences.getRelease(this))
                && DeviceSupport.isReleaseCompatible(this)) {
            DialogHelper.showReleaseUpdateDialog(this);
        }

        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.registration_button).setOnClickListener(this);
        findViewById(R.id.product_tour_button).setOnClickListener(this);
    }

    private void showErrorDialog(final int titleId, final int messageId) {
        // Any dialog already under this tag is removed first, so at most one OptionsDialog is
        // shown under OptionsDialog.TAG.
        DialogHelper.removeDialog(getSupportFragmentManager(), OptionsDialog.TAG);

        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putInt("message_id", messageId);
        args.putInt("positive_button_id", android.R.string.ok);
        dialog.setArguments(args);

        // showing a dialog after onPause would fail, so skip it while paused
        if (!paused) {
            DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
        }
    }

    @Override
    public void onClick(final View view) {
        Intent intent = new Intent();
        // Only the three buttons registered in onCreate call this listener, and each case replaces
        // the intent with one for its target activity.
        switch (view.getId()) {
            case R.id.sign_in_button:
                intent = new Intent(this, SignInActivity.class);
                break;
            case R.id.registration_button:
                intent = new Intent(this, SignUpActivity.class);
                break;
            case R.id.product_tour_button:
                intent = new Intent(this, ProductTourActivity.class);
                break;
        }
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Bus events are not delivered between onPause and the next onResume.
        Application.getInstance().getRepository().unregister(this);
        if (isFinishing()) {
            // The custom fade and slide-out transition applies only when the activity is leaving
            // for good, not when it is merely covered.
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        Application.getInstance().getRepository().register(this);
    }

    @com.squareup.otto.Subscribe
    public void onDialogClickEvent(final DialogClickEvent event) {
        if (event.getClickEventId() == DialogHelper.CLICK_RELEASE_NOTICE) {
            AppPreferences.storeDeviceRelease(this);
        }
    }
}
