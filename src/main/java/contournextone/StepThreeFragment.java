package contournextone;

import com.prirorio.esysta.R;

import app.step.FinalStepFragment;

/**
 * Ascensia Contour Next One set-up, last step with id 2: the meter is connected, and how it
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
        return R.string.ascensia_contour_next_one_step_auto_connect;
    }
}
