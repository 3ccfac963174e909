package glucocheckgold;

import com.prirorio.esysta.R;

import app.step.FinalStepFragment;

/**
 * Aktivmed GlucoCheck Gold set-up, last step with id 2: the meter is connected, and how it
 * transfers from now on.
 */
public class StepThreeFragment extends FinalStepFragment {

    @Override
    public int getStepId() {
        return 2;
    }

    @Override
    protected int getTitleResId() {
        return R.string.meter_step_three_title;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.aktivmed_glucocheck_gold_step_auto_connect;
    }
}
