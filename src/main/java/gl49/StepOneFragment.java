package gl49;

import com.prirorio.esysta.R;

import app.step.MeterInfoStepFragment;

/** Beurer GL49 set-up, step with id 0: how to make the meter ready to pair. */
public class StepOneFragment extends MeterInfoStepFragment {

    @Override
    protected int getTextResId() {
        return R.string.beurer_gl49_step_one_text;
    }
}
