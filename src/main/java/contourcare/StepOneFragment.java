package contourcare;

import com.prirorio.esysta.R;

import app.step.MeterInfoStepFragment;

/** Ascensia Contour Care set-up, step with id 0: how to make the meter ready to pair. */
public class StepOneFragment extends MeterInfoStepFragment {

    @Override
    protected int getTextResId() {
        return R.string.ascensia_contour_care_step_one_text;
    }
}
