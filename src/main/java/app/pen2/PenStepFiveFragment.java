/*
 * Supplies step id 4 plus title and description string ids, which FinalStepFragment uses for this
 * pen setup step.
 */
package app.pen2;

import com.prirorio.esysta.R;

import app.step.FinalStepFragment;

public class PenStepFiveFragment extends FinalStepFragment {

    @Override
    public int getStepId() {
        return 4;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.esysta_bt_pen_step_five_text;
    }

    @Override
    protected int getTitleResId() {
        return R.string.esysta_bt_pen_step_five_title;
    }
}
