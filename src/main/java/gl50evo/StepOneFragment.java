package gl50evo;

import com.prirorio.esysta.R;

import app.step.MeterInfoStepFragment;

/** Beurer GL50 evo set-up, step with id 0: how to make the meter ready to pair. */
public class StepOneFragment extends MeterInfoStepFragment {

    @Override
    protected int getTextResId() {
        return R.string.beurer_gl50_evo_step_one_text;
    }
}
