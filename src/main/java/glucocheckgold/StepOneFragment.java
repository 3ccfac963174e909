package glucocheckgold;

import com.prirorio.esysta.R;

import app.step.MeterInfoStepFragment;

/** Aktivmed GlucoCheck Gold set-up, step with id 0: how to make the meter ready to pair. */
public class StepOneFragment extends MeterInfoStepFragment {

    @Override
    protected int getTextResId() {
        return R.string.aktivmed_glucocheck_gold_step_one_text;
    }
}
