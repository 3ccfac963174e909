package com.prirorio.esysta.stepper.ralnenex;

import android.os.Bundle;
import android.text.TextUtils;

import app.ralnenex.RalneNexStepFiveFragment;
import app.ralnenex.RalneNexStepFourFragment;
import app.ralnenex.RalneNexStepOneFragment;
import app.ralnenex.RalneNexStepThreeFragment;
import app.ralnenex.RalneNexStepTwoFragment;

import app.dialog.OptionsDialog;
import app.events.ColorLabel;
import app.events.NovoSdkUnmatchingFilterEvent;
import app.events.LabelHolder;
import app.events.StatusHolder;
import app.log.DialogHelper;
import app.step.StepHost;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.stepper.StepperActivity;

import nfc.InsulinRecordBatch;

import ralnenex.sync.RalneNexSync;

import java.util.HashMap;

/**
 * RalneNex setup in five steps: color (0), type and preparation (1), sync when NFC is ready (2), a
 * session for the read pen (3), and the end (4).
 */
public class RalneNexStepper extends StepperActivity implements StepHost {

    /**
     * Starts as an empty batch and is replaced by setPenInfo when a StatusHolder event arrives.
     * Its serial number and device id drive the refresh and session calls, and getDeviceId must
     * parse as a long wherever it is used.
     */
    private InsulinRecordBatch penInfo = new InsulinRecordBatch();
    private RalneNexEventHandler eventHandler;
    private RalneNexSync penManager;
    /**
     * Set at step 4, where the handler is unregistered, so onPause does not unregister it a second
     * time.
     */
    private boolean finished = false;

    /**
     * Left empty, unlike the other steppers, which navigate away; an unsupported report keeps this
     * screen open.
     */
    @Override
    public void onUnsupported() {

    }

    /**
     * Called by the handler on a LabelHolder event. The label goes in parentheses below the
     * localized NFC error text, so a label x ends the message with a blank line and then "(x)".
     */
    public void showNfcError(String errorCode) {
        OptionsDialog optionsDialog = new OptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("title_id", R.string.error_title);
        arguments.putString("message_string", getString(R.string.error_connecting_nfc)
                                                      + "\n\n(" + errorCode + ")");
        arguments.putInt("positive_button_id", android.R.string.ok);
        optionsDialog.setArguments(arguments);
        DialogHelper.showDialog(getSupportFragmentManager(), optionsDialog, OptionsDialog.TAG);
    }

    @Override
    public void navigateToStep(int nextStep, HashMap data) {
        int currentStep = stepState.getCurrent();

        // Only data from the step currently shown is handled.
        if (currentStep != nextStep) return;

        // Only step 1 reports through this path. The colour for step 0 arrives instead as a
        // ColorLabel event on the bus.
        switch (nextStep) {
            case 1:
                applyInsulinDetails(data);
                break;


        }
    }

    /**
     * Unlike the pen steppers, a failed report clears type and preparation on the device.
     * refreshSteps at step 1 then sees nulls and keeps next disabled, rather than trusting stale
     * values.
     */
    private void applyInsulinDetails(HashMap data) {
        if (data == null || data.isEmpty()) {
            setNextEnabled(false);
            device.setInsulinType(null);
            device.setInsulinPreparation(null);
            return;
        }

        Integer type = (Integer) data.get("type");
        CharSequence preparation = (CharSequence) data.get("preparation");

        if (type == null || TextUtils.isEmpty(preparation)) {
            setNextEnabled(false);
            device.setInsulinType(null);
            device.setInsulinPreparation(null);
            return;
        }

        // type is an ordinal, so 1 selects Insulin.Type.values()[1]; it must lie within the enum's
        // range.
        device.setInsulinType(Insulin.Type.values()[type]);
        device.setInsulinPreparation(preparation.toString());

        setNextEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any session on the sync instance is stopped before the steps are built, so this setup
        // starts without one.
        penManager = RalneNexSync.getInstance(this);
        penManager.stopSession(this);

        setStepFragment(0, new RalneNexStepOneFragment());
        setStepFragment(1, new RalneNexStepTwoFragment());
        setStepFragment(2, new RalneNexStepThreeFragment());
        setStepFragment(3, new RalneNexStepFourFragment());
        setStepFragment(4, new RalneNexStepFiveFragment());
        super.onCreate(savedInstanceState);

        // Created after super.onCreate. onResume registers it and runs after onCreate in the
        // activity lifecycle, so it is never null at that point.
        eventHandler = new RalneNexEventHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uses the same check as step 2 of refreshSteps. When a pen was read and its serial number
        // is not yet listed by the sync instance, the refresh interval is set from its device id;
        // a non-numeric id throws NumberFormatException.
        String serialNumber = penInfo.getSerialNumber();
        if (serialNumber != null
                    && !penManager.getNovoSerialNumbers()
                                .contains(serialNumber))
            penManager.setRefreshInterval(Long.parseLong(penInfo.getDeviceId()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Step 4 already unregistered the handler and set finished, so this skips a second
        // unregister.
        if (!finished)
            Application.getInstance().getRepository().unregister(eventHandler);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers on every resume, which pairs with the unregister in onPause, so events reach
        // the handler only while this activity is in front.
        Application.getInstance().getRepository().register(eventHandler);
    }

    @Override
    public void refreshSteps() {
        super.refreshSteps();

        // Runs after the base refresh, then sets next and the side effects for the step given by
        // stepState.getCurrent().
        boolean enableNextButton = false;

        switch (stepState.getCurrent()) {
            case 0:
                // The colour is chosen at step 0 through ColorLabel events, so next here depends
                // only on whether a colour is stored.
                if (device.getInsulinColor() != null)
                    enableNextButton = true;

                setNextEnabled(enableNextButton);
                break;
            case 1:
                ((RalneNexStepTwoFragment) getStepFragment(stepState.getCurrent())).updateColor(device.getInsulinColor());

                if (device.getInsulinPreparation() != null
                            && device.getInsulinType() != null)
                    enableNextButton = true;

                setNextEnabled(enableNextButton);
                break;
            case 2:
                setNextEnabled(false);
                ((RalneNexStepThreeFragment) getStepFragment(stepState.getCurrent())).updateConnectionImage(device.getInsulinColor());

                String serialNumber = penInfo.getSerialNumber();

                // When a pen was read earlier and is not yet listed, the interval is set from its
                // id, so an id of "42" gives setRefreshInterval(42L).
                if (serialNumber != null
                            && !penManager.getNovoSerialNumbers()
                                        .contains(serialNumber))
                    penManager.setRefreshInterval(Long.parseLong(penInfo.getDeviceId()));

                // The sync starts only when NFC is ready; otherwise nothing starts until a later
                // refresh of this step.
                if (isNfcReady())
                    penManager.startSyncAll(this);
                break;
            case 3:
                setNextEnabled(false);
                ((RalneNexStepFourFragment) getStepFragment(stepState.getCurrent())).showPenImage(device.getInsulinColor());

                // The session targets the pen stored in penInfo, so step 2 must have received a
                // StatusHolder event before this runs.
                if (isNfcReady())
                    penManager.startSessionForDevice(this, Long.parseLong(penInfo.getDeviceId()));
                break;
            case 4:
                setNextEnabled(true);
                // Marks the flow done and drops the handler, so no more bus events change the
                // device after the last step.
                finished = true;
                Application.getInstance().getRepository().unregister(eventHandler);
                break;
            default:
                // Any index outside 0 to 4 just enables next.
                setNextEnabled(true);
                break;
        }
    }

    /**
     * Static forwarders that the inner handler calls with RalneNexStepper.this to reach the outer
     * instance.
     */
    static void setPenInfo(RalneNexStepper ralneNexStepper, InsulinRecordBatch penInfo) {
        ralneNexStepper.penInfo = penInfo;
    }

    static void onAlreadyRegistered(RalneNexStepper ralneNexStepper) {
        ralneNexStepper.showAlreadyRegisteredDialog();
    }

    private void showAlreadyRegisteredDialog() {
        OptionsDialog optionsDialog = new OptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("title_id", R.string.ralnenex_found_dialog_title);
        arguments.putString("message_string", this.getString(R.string.ralnenex_already_registered_dialog_description));
        arguments.putInt("positive_button_id", android.R.string.ok);
        optionsDialog.setArguments(arguments);
        optionsDialog.setCancelable(true);
        DialogHelper.showDialog(getSupportFragmentManager(), optionsDialog, OptionsDialog.TAG);
    }

    static void onWrongPen(RalneNexStepper ralneNexStepper) {
        ralneNexStepper.showWrongPenDialog();
    }

    /**
     * The message is filled with the device name, which ColorLabel events set, and the serial
     * number of the pen that was read.
     */
    private void showWrongPenDialog() {
        OptionsDialog optionsDialog = new OptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("title_id", R.string.ralnenex_wrong_dialog_title);
        arguments.putString("message_string", String.format(
                this.getString(R.string.ralnenex_wrong_dialog_description),
                device.getName(),
                penInfo.getSerialNumber()));
        arguments.putInt("positive_button_id", android.R.string.ok);
        optionsDialog.setArguments(arguments);
        optionsDialog.setCancelable(true);
        DialogHelper.showDialog(getSupportFragmentManager(), optionsDialog, OptionsDialog.TAG);
    }

    /**
     * Otto subscriber that is registered on the app repository while the activity is resumed; each
     * method runs when an event of its parameter type is posted.
     */
    private class RalneNexEventHandler {

        @com.squareup.otto.Subscribe
        public void onNovoSdkUnmatchingFilterEvent(NovoSdkUnmatchingFilterEvent error) {
            // The same event means different things by step: at step 2 the pen is already
            // registered, at step 3 it is the wrong pen, and at other steps it is ignored.
            if (stepState.getCurrent() == 2) {
                onAlreadyRegistered(RalneNexStepper.this);
            }

            if (stepState.getCurrent() == 3) {
                onWrongPen(RalneNexStepper.this);
            }
        }

        @com.squareup.otto.Subscribe
        public void onRalneNexColorclickEvent(ColorLabel colorEvent) {
            Insulin.Color color = colorEvent.getColor();

            device.setInsulinColor(color);
            device.setName(colorEvent.getLabel());
            // A NONE colour stores the choice but keeps next disabled.
            setNextEnabled(color != Insulin.Color.NONE);
        }

        @com.squareup.otto.Subscribe
        public void onRalneNexUnregisteredEvent(StatusHolder state) {
            // The state carried by the event is the batch read from the pen. It becomes penInfo
            // for steps 2 and 3 and for onDestroy.
            setPenInfo(RalneNexStepper.this, state.getState());
        }

        @com.squareup.otto.Subscribe
        public void onNfcErrorEvent(LabelHolder e) {
            showNfcError(e.getLabel());
        }
    }
}
