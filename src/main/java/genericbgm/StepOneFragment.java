package genericbgm;

import com.prirorio.esysta.R;

import app.step.MeterInfoStepFragment;

/** Generic blood glucose meter set-up, step with id 0: how to make the meter ready to pair. */
public class StepOneFragment extends MeterInfoStepFragment {

    @Override
    protected int getTextResId() {
        return R.string.generic_bgm_step_one_text;
    }
}
