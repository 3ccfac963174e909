/*
 * Sets up a three-step flow on LinearStepper and answers step reports. Step fragments 0 to 2 are
 * added in order. When step 0 reports while it is the current step, next is enabled; all other
 * reports are ignored, and onUnsupported leaves through navigateAway.
 */
package com.prirorio.esysta.stepper.generic.bgm;

import android.os.Bundle;

import com.prirorio.esysta.stepper.LinearStepper;

import java.util.HashMap;

import app.step.StepHost;
import genericbgm.StepOneFragment;
import genericbgm.StepThreeFragment;
import genericbgm.StepTwoFragment;

public class GenericBGMStepper extends LinearStepper implements StepHost {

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

    /**
     * The data map is never read, so any report from step 0, even a null or empty one, enables
     * next.
     */
    private void completeStep(HashMap data) {
        setNextEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        addStep(0, new StepOneFragment());
        addStep(1, new StepTwoFragment());
        addStep(2, new StepThreeFragment());
        super.onCreate(savedInstanceState);
    }
}
