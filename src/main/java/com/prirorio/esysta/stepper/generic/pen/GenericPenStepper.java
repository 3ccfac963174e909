/*
 * Runs a four-step pen setup on LinearStepper. When step 0 reports while it is current, a map
 * holding an insulin type ordinal and a non-empty preparation is written to the inherited device
 * with colour NONE, and next is enabled. Otherwise next is disabled. The screen title is set from
 * a string resource once the base setup has run.
 */
package com.prirorio.esysta.stepper.generic.pen;

import app.pen.PenStepFourFragment;
import app.pen.PenStepOneFragment;
import app.pen.PenStepThreeFragment;
import app.pen.PenStepTwoFragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.stepper.LinearStepper;

import java.util.HashMap;

import app.step.StepHost;

public class GenericPenStepper extends LinearStepper implements StepHost {

    int currentStep;

    @Override
    public void onUnsupported() {
        super.navigateAway();
    }

    @Override
    public void navigateToStep(int nextStep, HashMap data) {
        currentStep = this.steps.getCurrent();

        // Only data from the step currently shown is handled.
        if (currentStep != nextStep) return;

        switch (nextStep) {
            case 0:
                completeStep(data);
                break;
        }
    }

    private void completeStep(HashMap data) {
        if (data == null || data.isEmpty()) {
            setNextEnabled(false);
            return;
        }

        // type is an ordinal into Insulin.Type.values(), so 0 selects the first declared type. A
        // value that is not an Integer throws ClassCastException at this cast.
        Integer type = (Integer) data.get("type");
        CharSequence preparation = (CharSequence) data.get("preparation");

        // When this check fails, the device keeps the values of any earlier valid report.
        if (type == null || TextUtils.isEmpty(preparation)) {
            setNextEnabled(false);
            return;
        }

        device.setInsulinType(Insulin.Type.values()[type]);
        device.setInsulinPreparation(preparation.toString());
        // A pen's devices row needs a colour (Device.toContentValues); this pen has none to pick.
        device.setInsulinColor(Insulin.Color.NONE);

        setNextEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        addStep(0, new PenStepOneFragment());
        addStep(1, new PenStepTwoFragment());
        addStep(2, new PenStepThreeFragment());
        addStep(3, new PenStepFourFragment());

        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so it replaces any title the base setup may have set.
        setTitle(getString(R.string.connect_generic_pen_title));
    }
}
