/*
 * Screen where the user enters a voucher code and sees which features are active. The button trims
 * the code and shows an error if it is empty; otherwise it shows a progress dialog and requests
 * verification. The outcome arrives as events to VoucherEventHandler, which is registered only
 * while the activity is resumed. Each handler dismisses the dialog and then shows an error, the
 * accepted title, or refreshed activation lines. Activation lines come from stored feature times
 * in the preferences, so updateActivationViews runs at creation and again after a profile update.
 */
package com.prirorio.esysta.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.service.SevenDaysTrendService;

import app.dialog.OptionsDialog;
import app.events.Flag;
import app.events.NameHolder;
import app.events.ProfileUpdatedEvent;
import app.events.TitleHolder;
import app.sync.SyncRequests;
import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.DeviceSupport;
import app.log.DialogHelper;

public class VoucherActivity extends NavigationActivity {

    /**
     * Created once in onCreate; onResume and onPause register and unregister this same instance.
     */
    private VoucherEventHandler eventHandler;

    private String voucherCode;

    EditText voucherEditText;
    TextView voucherAcceptedTextView;
    TextView voucherDurationTextView;
    TextView activatedDataAccessTextView;
    TextView activatedAssistantTextView;
    TextView activatedTrendTextView;
    TextView activatedEvaluationTextView;
    TextView activatedConnectTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voucher);

        ActionBar actionBar = getSupportActionBar();
        if  (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button button = findViewById(R.id.verify_voucher_button);
        voucherDurationTextView = findViewById(R.id.voucher_duration_textview);
        activatedDataAccessTextView = findViewById(R.id.activated_data_access_textview);
        activatedAssistantTextView = findViewById(R.id.activated_assistant_textview);
        activatedTrendTextView = findViewById(R.id.activated_trend_textview);
        activatedEvaluationTextView = findViewById(R.id.activated_evaluation_textview);
        activatedConnectTextView = findViewById(R.id.activated_connect_textview);
        TextView descriptionTextView = findViewById(R.id.voucher_description_textview);
        descriptionTextView.setText(Html.fromHtml(getString(R.string.voucher_description), Html.FROM_HTML_MODE_LEGACY));
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        voucherEditText = findViewById(R.id.voucher_edittext);
        voucherAcceptedTextView = findViewById(R.id.voucher_accepted_textview);

        updateActivationViews();

        // event handler, registered in onResume
        if  (eventHandler == null) {
            eventHandler = new VoucherEventHandler();
        }

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                voucherAcceptedTextView.setVisibility(View.GONE);
                // Trimming makes whitespace-only input count as empty, so it gets the
                // missing-value error instead of a request.
                voucherCode = voucherEditText.getText().toString().trim();
                if  (voucherCode.isEmpty()) {
                    voucherEditText.setError(getString(R.string.error_missing));
                } else {
                    // Non-cancelable; each of the four event handlers dismisses it by
                    // OptionsDialog.TAG once a result arrives.
                    showProgressDialog();
                    SyncRequests.verifyVoucher(VoucherActivity.this, voucherCode);
                }
            }

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if  (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {

        super.onPause();

        Application.getInstance().getRepository().unregister(eventHandler);

    }

    @Override
    public void onResume() {

        super.onResume();

        Application.getInstance().getRepository().register(eventHandler);

    }

    /**
     * Called after a voucher is accepted; hides the soft keyboard from the voucher field's window.
     */
    private void disableVoucherInput() {

        InputMethodManager manager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(voucherEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        voucherEditText.setFocusable(false);
        voucherEditText.setFocusableInTouchMode(true);

    }

    private void showProgressDialog() {

        OptionsDialog dialog = new OptionsDialog();
        Bundle options = new Bundle();
        options.putInt("title_id", R.string.btn_verify_voucher);
        options.putInt("view_id", R.layout.dialog_progress);
        options.putBoolean("indeterminate", true);
        options.putInt("message_id", R.string.please_wait);
        dialog.setArguments(options);
        dialog.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);

    }

    /**
     * Each check passes a stored feature time to isFutureTime. The connect time controls one line
     * and the assistant time controls four. Example: an assistant time in the future and a connect
     * time in the past show the four assistant lines and hide the connect line and the duration.
     */
    private void updateActivationViews() {

        if  (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect(this))) {
            activatedConnectTextView.setVisibility(View.VISIBLE);
        } else {
            activatedConnectTextView.setVisibility(View.GONE);
        }

        if  (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this))) {
            activatedDataAccessTextView.setVisibility(View.VISIBLE);
            activatedAssistantTextView.setVisibility(View.VISIBLE);
            activatedTrendTextView.setVisibility(View.VISIBLE);
            activatedEvaluationTextView.setVisibility(View.VISIBLE);
        } else {
            activatedDataAccessTextView.setVisibility(View.GONE);
            activatedAssistantTextView.setVisibility(View.GONE);
            activatedTrendTextView.setVisibility(View.GONE);
            activatedEvaluationTextView.setVisibility(View.GONE);
        }

        // Show the voucher end date when both feature sets are active
        if  ((DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this))) && (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect(this)))) {
            voucherDurationTextView.setVisibility(View.VISIBLE);
            // The date shown is the assistant feature time; the connect time is not displayed.
            voucherDurationTextView.setText(String.format(getString(R.string.voucher_limited_text),
                    DateFormatter.formatDate(this, AppPreferences.getVoucherFeaturesAssistant(this))));
        } else {
            voucherDurationTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Receives verification outcomes while the activity is resumed. Every handler first dismisses
     * the progress dialog.
     */
    private class VoucherEventHandler {

        @com.squareup.otto.Subscribe
        public void onApiErrorEvent(Flag flag) {
            DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
            // The flag chooses the message: enabled means no data connection, otherwise a general
            // error is shown.
            if  (flag.isEnabled()) {
                voucherEditText.setError(getString(R.string.no_data_connection));
            } else {
                voucherEditText.setError(getString(R.string.error_general));
            }
        }

        @com.squareup.otto.Subscribe
        public void onProfileUpdatedEvent(ProfileUpdatedEvent event) {
            // Starts the trend service with argument 3 only if that alarm is not yet scheduled and
            // assistant features are active, so repeated profile updates do not start it again.
            if  ((!SevenDaysTrendService.isAlarmScheduled(VoucherActivity.this, 3)) && (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(VoucherActivity.this)))) {
                SevenDaysTrendService.start(VoucherActivity.this, 3);
            }
            DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
            // Clears the entered code and re-reads the activation lines from the preferences.
            voucherEditText.setText("");
            updateActivationViews();
        }

        @com.squareup.otto.Subscribe
        public void onVoucherAcceptedEvent(TitleHolder title) {
            DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
            // On acceptance the keyboard is hidden and the field keeps its text, while the title
            // from the event is shown below it.
            disableVoucherInput();
            voucherAcceptedTextView.setText(title.getTitle());
            voucherAcceptedTextView.setVisibility(View.VISIBLE);
        }

        @com.squareup.otto.Subscribe
        public void onVoucherNotAcceptedEvent(NameHolder message) {
            DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
            // The event's name text is shown directly as the field error.
            voucherEditText.setError(message.getName());
        }

    }

}
