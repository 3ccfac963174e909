/*
 * Runs a paged setup flow for connecting a device over NFC: pages registered through
 * setStepFragment are bound to a ViewPager in onCreate, and a numbered step strip is built above
 * the pager. PageProgress holds the current index and page count, and the buttons, strip, pager
 * and saved state all read them. Leaving the first step needs NFC hardware that is present and
 * enabled. After that, repository events drive the flow: an initialization event arms a one-shot
 * listener for the scanned insulin batch, which stores the device row, starts the insulin sync and
 * advances on success. Finishing the activity restarts the auto-connect service that onCreate
 * stopped.
 */
package com.prirorio.esysta.stepper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.service.SanofiSyncService;
import com.prirorio.esysta.ui.MyDevicesActivity;
import com.prirorio.esysta.ui.widget.CircleView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.OptionsDialog;

import app.log.DialogHelper;

import app.events.DialogClickEvent;
import app.events.NfcConnectionLostEvent;
import app.events.InitializedEvent;
import app.events.ScanBatch;
import app.events.StateHolder;

import app.step.PageProgress;
import app.step.StepFragment;

import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;

import glucose.graph.AppBarStateListener;

import nfc.InsulinRecordBatch;

import java.util.Locale;

public class StepperActivity extends AppCompatActivity {

    /**
     * Value of the parent-activity intent extra; exitStepper compares it with the wizard marker to
     * choose between finishing and opening the device list.
     */
    protected String parentActivity;

    /**
     * Shared step position: getTotal() counts all pages, and the last index getTotal() - 1 is the
     * closing page, which has no entry in the step strip.
     */
    protected final PageProgress stepState = new PageProgress();

    /**
     * Taken from the intent extra in onCreate; insertDeviceRecord fills it from the scanned batch
     * and writes it, so it stays null when the extra is absent.
     */
    protected Device device;

    /**
     * Used both as the request code for the NFC settings screen and as the click-event id of the
     * enable-NFC dialog, so the dialog click and the activity result can each be matched to this
     * flow.
     */
    private static final int RC_ENABLE_NFC = 6000;

    /**
     * Saved-state keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_CURRENT = "current";
    private static final String EXTRA_ERROR = "resolving_error";
    private static final String EXTRA_APP_BAR = "app_bar";

    private final DeviceEventListener deviceEventListener = new DeviceEventListener();
    /**
     * Created and registered only after an initialization event and unregistered after the first
     * scanned batch, so it is non-null only while a scan is awaited.
     */
    private InsulinRecordsListener nfcListener;

    private final Handler handler = new Handler();

    private boolean resolvingError;
    /**
     * Last state reported by the app bar listener; it is saved so a collapsed app bar (state 2)
     * can be collapsed again after recreation.
     */
    private int appBarOffset;

    private HorizontalScrollView stepperScroll;
    private LinearLayout stepsLayout;

    private ViewPager pager;
    private StepperPagerAdapter pagerAdapter;
    private Button prevButton;
    private Button nextButton;

    private View container;
    private Snackbar snackbar;

    private NfcAdapter nfcAdapter;

    /**
     * Lets a page block or allow moving on; updateButtons changes only visibility and text, so
     * this flag persists across refreshes.
     */
    protected void setNextEnabled(final boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /**
     * Worked example with four pages (last index 3): on 0 only Next shows; on 1 both show; on 2
     * Previous shows and Next is hidden; on 3 Previous is hidden and Next reads Done, which
     * nextStep turns into an exit.
     */
    private void updateButtons() {
        final int current = stepState.getCurrent();
        final int total = stepState.getTotal() - 1;
        prevButton.setVisibility(current > 0 && current < total ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(current == total - 1 ? View.GONE : View.VISIBLE);
        nextButton.setText(current < total ? R.string.btn_next : R.string.btn_done);
    }

    private void scrollToCurrentStep() {
        final int current = stepState.getCurrent();
        final int total = stepState.getTotal() - 1;

        pager.setCurrentItem(current, true);
        // The strip has one child fewer than the pager has pages, so on the closing page the index
        // falls back to the previous child, e.g. four pages and current 3 scroll to child 2.
        final int index = (current == total) ? current - 1 : current;
        final View child = stepsLayout.getChildAt(index);
        // Child positions are only final after layout, so the scroll waits for the next global
        // layout pass, and the listener removes itself so it runs once per call; the requestLayout
        // calls below make sure such a pass happens.
        stepperScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                stepperScroll.smoothScrollTo(child.getLeft(), 0);
                DialogHelper.removeGlobalLayoutListener(stepperScroll, this);
            }
        });
        stepsLayout.requestLayout();
        stepperScroll.requestLayout();
    }

    /**
     * Resolved once in onCreate, before refreshSteps first paints the strip.
     */
    private int primaryColor, greyColor, textPrimaryColor, textHintColor;

    /**
     * Inflates one strip entry labelled with the 1-based step number; the last strip entry (index
     * getTotal() - 2) drops its connector line because no entry follows it.
     */
    private View createStepView(final int step, final int resId) {
        final View child = getLayoutInflater().inflate(R.layout.step_linear, stepsLayout, false);
        final TextView number = (TextView) child.findViewById(R.id.step);
        number.setText(String.format(Locale.getDefault(), "%d", step + 1));
        final TextView title = (TextView) child.findViewById(R.id.title);
        title.setText(resId);
        if (step == stepState.getTotal() - 2) {
            child.findViewById(R.id.connector_line).setVisibility(View.GONE);
        }
        return child;
    }

    /**
     * Builds the strip only while it is empty, with one entry per page except the closing page,
     * then restyles every entry: earlier steps get a filled circle with a done mark, the current
     * step gets a filled circle with its number, and later steps get a grey circle and a
     * hint-coloured title. Titles come from pagerAdapter, so pages must already be registered
     * through setStepFragment.
     */
    public void refreshSteps() {
        final int current = stepState.getCurrent();
        if (stepsLayout.getChildCount() == 0) {
            for (int i = 0; i < stepState.getTotal() - 1; i++) {
                final int resId = pagerAdapter.getItem(i).getStepTitleResId();
                final View child = createStepView(i, resId);
                stepsLayout.addView(child);
            }
        }
        for (int i = 0; i < stepsLayout.getChildCount(); i++) {
            final View child = stepsLayout.getChildAt(i);
            final CircleView circle = (CircleView) child.findViewById(R.id.circle);
            final TextView step = (TextView) child.findViewById(R.id.step);
            final View done = child.findViewById(R.id.done);
            final TextView title = (TextView) child.findViewById(R.id.title);
            final int color;
            if (i < current) {
                circle.setFillColor(primaryColor);
                step.setVisibility(View.GONE);
                done.setVisibility(View.VISIBLE);
                color = textPrimaryColor;
            } else if (i == current) {
                circle.setFillColor(primaryColor);
                step.setVisibility(View.VISIBLE);
                done.setVisibility(View.GONE);
                color = textPrimaryColor;
            } else {
                circle.setFillColor(greyColor);
                step.setVisibility(View.VISIBLE);
                done.setVisibility(View.GONE);
                color = textHintColor;
            }
            title.setTextColor(color);
        }
        // Pager position and buttons follow the same stepState, so they are resynced on every
        // refresh.
        scrollToCurrentStep();
        updateButtons();
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitStepper();
                }
            });
        }
    }

    /**
     * Back walks to the previous step instead of closing the screen; on the first or closing page
     * previousStep exits the stepper instead.
     */
    @Override
    public void onBackPressed() {
        previousStep();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stepper_linear);

        primaryColor = ContextCompat.getColor(this, R.color.primary);
        greyColor = ContextCompat.getColor(this, R.color.grey);
        textPrimaryColor = ContextCompat.getColor(this, R.color.text_primary);
        textHintColor = ContextCompat.getColor(this, R.color.text_hint);

        setupToolbar();

        // The title uses the model of the passed device; without the extra, device stays null.
        if (getIntent().hasExtra("com.prirorio.esysta.extra.DEVICE")) {
            device = (Device) getIntent().getSerializableExtra("com.prirorio.esysta.extra.DEVICE");
            setTitle(getString(R.string.title_connect_device, device.getModel()));
        }

        if (getIntent().hasExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY")) {
            parentActivity = getIntent().getStringExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY");
        }

        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        if (appBarLayout != null) {
            // Only stores the reported state so it can be saved; 2 is treated as collapsed when
            // restoring.
            appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
                @Override
                public void onStateChanged(final AppBarLayout appBarLayout, final int state) {
                    appBarOffset = state;
                }
            });
        }
        stepperScroll = (HorizontalScrollView) findViewById(R.id.stepper);

        stepsLayout = (LinearLayout) findViewById(R.id.steps);

        pager = (ViewPager) findViewById(R.id.view_pager);
        if (pager != null) {
            pager.setAdapter(pagerAdapter);
            // A limit of getTotal() - 1 keeps every page attached whichever page is shown, so step
            // fragments keep their state while the user moves back and forth.
            pager.setOffscreenPageLimit(stepState.getTotal() - 1);
        }

        prevButton = (Button) findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                previousStep();
            }
        });

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nextStep();
            }
        });

        container = findViewById(R.id.container);
        // Restores the step index after recreation; the first refreshSteps below then shows that
        // step rather than step 0.
        if (savedInstanceState != null) {
            resolvingError = savedInstanceState.getBoolean(EXTRA_ERROR, false);
            appBarOffset = savedInstanceState.getInt(EXTRA_APP_BAR);
            // Restore the collapsed app bar
            if (2 == appBarOffset) {
                if (appBarLayout != null) appBarLayout.setExpanded(false, false);
            }
            stepState.setCurrent(savedInstanceState.getInt(EXTRA_CURRENT));
        }

        // May be null on devices without NFC; isNfcReady treats a null adapter as disabled.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        refreshSteps();

        // Registered for the whole lifetime of the activity and released in onDestroy.
        Application.getInstance().getRepository().register(deviceEventListener);

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_in);
        // Auto-connect is paused while the stepper runs; onPause starts it again once the activity
        // is finishing.
        DeviceAutoConnectService.stop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.getInstance().getRepository().unregister(deviceEventListener);
        // The scan listener may still be registered if the activity goes away before a batch
        // arrived.
        if (nfcListener != null) {
            Application.getInstance().getRepository().unregister(nfcListener);
            nfcListener = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing activity plays the exit animation and restarts auto-connect, so a pause
        // caused by opening the NFC settings screen leaves both untouched.
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
            DeviceAutoConnectService.start(this);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_ERROR, resolvingError);
        outState.putInt(EXTRA_APP_BAR, appBarOffset);
        outState.putInt(EXTRA_CURRENT, stepState.getCurrent());
    }

    /**
     * Created on first use so setStepFragment can register pages before onCreate binds the adapter
     * to the pager.
     */
    private void ensureStepsAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new StepperPagerAdapter(getSupportFragmentManager());
        }
    }

    /**
     * Registers a page at its position and resets the total to the adapter's count of stored
     * pages, so positions must be filled contiguously from 0 for getItem(i) to succeed for every i
     * below the total.
     */
    protected void setStepFragment(final int position, final StepFragment page) {
        ensureStepsAdapter();
        pagerAdapter.setPage(position, page);
        stepState.setTotal(pagerAdapter.getCount());
    }

    protected StepFragment getStepFragment(final int position) {
        return pagerAdapter.getItem(position);
    }

    /**
     * Inside the wizard the stepper just finishes back to it; from anywhere else it opens the
     * device list, with CLEAR_TOP removing activities above an existing instance of it.
     */
    protected void exitStepper() {
        if (TextUtils.equals(parentActivity, "extra_parent_activity_wizard")) {
            finish();
        } else {
            final Intent intent = new Intent(this, MyDevicesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Leaving step 0 is gated on NFC: isNfcReady shows the hardware or enable dialog and returns
     * false on failure, so the step stays put. On the closing page the step is not advanced, and
     * the flow exits instead.
     */
    private void nextStep() {
        final int current = stepState.getCurrent();
        final int total = stepState.getTotal() - 1;
        if (current == 0 && !isNfcReady()) {
            return;
        }
        if (current == total) {
            exitStepper();
        } else {
            stepState.setCurrent(current + 1);
            refreshSteps();
        }
    }


    /**
     * Any snackbar is dismissed first. Going back from the first page, or from the closing page,
     * leaves the stepper rather than stepping backwards.
     */
    private void previousStep() {
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
        final int current = stepState.getCurrent();
        final int total = stepState.getTotal() - 1;
        if (current == 0) {
            exitStepper();
        } else {
            if (current == total) {
                exitStepper();
            } else {
                stepState.setCurrent(current - 1);
                refreshSteps();
            }
        }
    }

    /**
     * All NFC dialogs share OptionsDialog.TAG, so this dismisses whichever one is showing.
     */
    private void hideNfcDialog() {
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
    }

    /**
     * Looks up a device row with the scanned serial number. A row not marked DELETE means the pen
     * is already stored, so nothing is written and no sync is requested; a row marked DELETE is
     * removed and replaced. The new row takes name, manufacturer and model from the batch only
     * when they are non-empty, otherwise keeping the intent device's values. It is queued as a
     * pending POST before a connected-devices sync is requested.
     */
    private void insertDeviceRecord(final InsulinRecordBatch records, final long createdAt) {
        final ContentResolver contentResolver = getContentResolver();
        final Cursor cursor = contentResolver.query(EsystaContract.DevicesContract.CONTENT_URI, new String[0],
                "serial_number = ?", new String[]{records.getSerialNumber()}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    final Device.RestMethod restMethod = Device.getRestMethodFromCursor(cursor);
                    // A device with this serial number exists and is not marked for deletion
                    if (!Device.RestMethod.DELETE.equals(restMethod)) {
                        cursor.close();
                        return;
                    }
                    contentResolver.delete(EsystaContract.DevicesContract.CONTENT_URI, "serial_number = ?",
                            new String[]{records.getSerialNumber()});
                }
            }
            cursor.close();
        }

        final String name = records.getName();
        if (!TextUtils.isEmpty(name)) {
            device.setName(name);
        }
        final String manufacturer = records.getManufacturer();
        if (!TextUtils.isEmpty(manufacturer)) {
            device.setManufacturer(manufacturer);
        }
        final String model = records.getModel();
        if (!TextUtils.isEmpty(model)) {
            device.setModel(model);
        }
        device.setAddress(records.getAddress());
        device.setSerialNumber(records.getSerialNumber());
        device.setFirmwareRevision(records.getFirmwareRevision());
        device.setHardwareRevision(records.getHardwareRevision());
        // The created time is the insert time, while the last connection time is the scan time
        // carried by the event.
        device.setCreated(System.currentTimeMillis());
        device.setRestMethod(Device.RestMethod.POST);
        device.setTransferState(Device.TransferState.PENDING);
        device.setLastConnectionMillis(createdAt);

        contentResolver.insert(EsystaContract.DevicesContract.CONTENT_URI, Device.toContentValues(device));

        SyncRequests.syncConnectedDevices(this);
    }

    /**
     * Subscribed for the whole activity lifetime; handles the repository events that drive the NFC
     * part of the flow.
     */
    private class DeviceEventListener {

        @Subscribe
        public void onDeviceInitializationCompletedEvent(final InitializedEvent event) {
            // The null check keeps a second initialization event from registering another scan
            // listener.
            if (nfcListener == null) {
                nfcListener = new InsulinRecordsListener();
                Application.getInstance().getRepository().register(nfcListener);
            }
            nextStep();
        }

        @Subscribe
        public void onDialogClickEvent(final DialogClickEvent event) {
            // Only a positive click on the dialog tagged with RC_ENABLE_NFC opens the settings
            // screen.
            if (event.getClickEventId() == RC_ENABLE_NFC && event.getWhich() == Activity.RESULT_OK) {
                openNfcSettings();
            }
        }

        @Subscribe
        public void onNfcConnectionLostEvent(final NfcConnectionLostEvent event) {
            showNfcConnectionLost();
        }

        @Subscribe
        public void onNfcStateChangedEvent(final StateHolder event) {
            // A connected state shows a non-cancellable spinner that stays until the insulin sync
            // callback hides it.
            if (StateHolder.ConnectionState.CONNECTED.equals(event.getState())) {
                showNfcConnectionProgress();
            }
        }
    }

    private void showNfcConnectionProgress() {
        final OptionsDialog dialog = new OptionsDialog();
        final Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_title_nfc_connection);
        args.putInt("view_id", R.layout.dialog_progress);
        args.putBoolean("indeterminate", true);
        args.putInt("message_id", R.string.dialog_msg_nfc_connection);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * One-shot handler: it processes the first scanned batch, then unregisters itself, so later
     * batches are ignored until another initialization event arms a new one.
     */
    public class InsulinRecordsListener {

        @Subscribe
        public void onNfcInsulinRecordsTransferredEvent(final ScanBatch event) {
            final InsulinRecordBatch records = event.getSource();
            // Success hides the progress dialog and advances; failure only hides it, leaving the
            // user on the current step.
            final SanofiSyncService.InsulinSyncCallback callback = new SanofiSyncService.InsulinSyncCallback() {

                @Override
                public void onSuccess() {
                    hideNfcDialog();
                    nextStep();
                }

                @Override
                public void onFailure() {
                    hideNfcDialog();
                }
            };

            // The device row is written before the insulin sync starts.
            insertDeviceRecord(records, event.getCreatedAt());

            // Unregistering and clearing the field happen before the sync call, so a batch
            // arriving while the sync runs is not handled a second time.
            Application.getInstance().getRepository().unregister(nfcListener);
            nfcListener = null;

            SanofiSyncService.syncPenInsulin(StepperActivity.this, records, event.getItems(), event.getCreatedAt(), callback);
        }
    }

    private void showNfcRequestDialog() {
        final OptionsDialog dialog = new OptionsDialog();
        final Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_title_request_nfc);
        args.putInt("message_id", R.string.dialog_msg_request_nfc);
        args.putInt("positive_button_id", R.string.dialog_button_request_nfc);
        args.putInt("click_event_id", RC_ENABLE_NFC);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
        Application.getInstance().getRepository().register(this);
    }

    private void showNfcHardwareDialog() {
        final OptionsDialog dialog = new OptionsDialog();
        final Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_title_hardware_nfc);
        args.putInt("message_id", R.string.dialog_msg_hardware_nfc);
        args.putInt("positive_button_id", R.string.btn_prev);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * Checks the hardware first, then the adapter state, showing the matching dialog on failure; a
     * null adapter counts as disabled.
     */
    public boolean isNfcReady() {
        final boolean hasSystemFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        if (!hasSystemFeature) {
            showNfcHardwareDialog();
            return false;
        }
        final boolean nfcEnabled = nfcAdapter != null && nfcAdapter.isEnabled();
        if (!nfcEnabled) {
            showNfcRequestDialog();
            return false;
        }
        return true;
    }

    /**
     * Started for a result so that onActivityResult can recheck NFC when the user returns.
     */
    public void openNfcSettings() {
        final Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        startActivityForResult(intent, RC_ENABLE_NFC);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the NFC settings, the flow advances only if NFC is now on and the user is
        // still on the first step; if NFC is still off, isNfcReady shows its dialog again.
        if (requestCode == RC_ENABLE_NFC && isNfcReady() && stepState.getCurrent() == 0) {
            nextStep();
        }
    }

    /**
     * Shown when the repository reports a lost NFC connection; it only informs the user and
     * changes no step.
     */
    public void showNfcConnectionLost() {
        final OptionsDialog dialog = new OptionsDialog();
        final Bundle args = new Bundle();
        args.putInt("title_id", R.string.error_title);
        args.putInt("message_id", R.string.nfc_connection_lost);
        args.putInt("positive_button_id", android.R.string.ok);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

}
