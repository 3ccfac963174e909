/*
 * Runs a five-step pen setup on LinearStepper in which step 0 reports the insulin colour, type and
 * preparation. A complete report writes them to the inherited device and enables next, while an
 * incomplete one disables next. Reports from a step other than the current one, and any report
 * from steps 1 to 4, are ignored.
 */
package com.prirorio.esysta.stepper.esysta.pen;

import android.os.Bundle;
import android.text.TextUtils;

import app.pen2.PenStepFiveFragment;
import app.pen2.PenStepFourFragment;
import app.pen2.PenStepOneFragment;
import app.pen2.PenStepThreeFragment;
import app.pen2.PenStepTwoFragment;

import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.stepper.LinearStepper;

import java.util.HashMap;

import app.step.StepHost;

public class EsystaPenStepper extends LinearStepper implements StepHost {

    @Override
    public void onUnsupported() {
        super.navigateAway();
    }

    @Override
    public void navigateToStep(int nextStep, HashMap data) {
        int currentStep = this.steps.getCurrent();

        // Only data from the step currently shown is handled.
        if (currentStep != nextStep) return;

        switch (nextStep) {
            case 0:
                completeStep(data);
                break;
        }
    }

    /**
     * color and type arrive as ordinals, so a color of 2 picks Insulin.Color.values()[2]. When a
     * check fails, the device keeps whatever an earlier valid report set.
     */
    private void completeStep(HashMap data) {
        if (data == null || data.isEmpty()) {
            setNextEnabled(false);
            return;
        }

        Integer color = (Integer) data.get("color");
        Integer type = (Integer) data.get("type");
        CharSequence preparation = (CharSequence) data.get("preparation");

        // A preparation that is null or has length zero counts as missing, through
        // TextUtils.isEmpty.
        if (color == null || type == null || TextUtils.isEmpty(preparation)) {
            setNextEnabled(false);
            return;
        }

        // A value outside 0 to values().length - 1 would throw here, so the step must send only
        // valid ordinals.
        device.setInsulinColor(Insulin.Color.values()[color]);
        device.setInsulinType(Insulin.Type.values()[type]);
        device.setInsulinPreparation(preparation.toString());

        setNextEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        addStep(0, new PenStepOneFragment());
        addStep(1, new PenStepTwoFragment());
        addStep(2, new PenStepThreeFragment());
        addStep(3, new PenStepFourFragment());
        addStep(4, new PenStepFiveFragment());
        super.onCreate(savedInstanceState);
    }
}
