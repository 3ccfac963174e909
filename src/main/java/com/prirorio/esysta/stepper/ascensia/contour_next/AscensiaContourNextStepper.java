/*
 * Sets up a three-step flow on LinearStepper and answers step reports. Step fragments 0 to 2 are
 * added in order. When step 0 reports while it is the current step, next is enabled; all other
 * reports are ignored, and onUnsupported leaves through navigateAway.
 */
package com.prirorio.esysta.stepper.ascensia.contour_next;

import android.os.Bundle;

import com.prirorio.esysta.stepper.LinearStepper;

import java.util.HashMap;

import app.step.StepHost;
import contournext.StepOneFragment;
import contournext.StepThreeFragment;
import contournext.StepTwoFragment;

public class AscensiaContourNextStepper extends LinearStepper implements StepHost {

    @Override
    public void onUnsupported() {
        super.navigateAway();
    }

    /**
     * The data map is never read, so any report from step 0, even a null or empty one, enables
     * next.
     */
    private void completeStep(HashMap data) {
        setNextEnabled(true);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        addStep(0, new StepOneFragment());
        addStep(1, new StepTwoFragment());
        addStep(2, new StepThreeFragment());
        super.onCreate(savedInstanceState);
    }
}
