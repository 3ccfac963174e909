package contournext;

import com.prirorio.esysta.R;

import app.step.MeterInfoStepFragment;

/** Ascensia Contour Next set-up, step with id 0: how to make the meter ready to pair. */
public class StepOneFragment extends MeterInfoStepFragment {

    @Override
    protected int getTextResId() {
        return R.string.ascensia_contour_next_step_one_text;
    }
}
