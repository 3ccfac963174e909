/*
 * Fourth step, id 3, of the pen setup flow; it only supplies its step id and title and description
 * strings to FinalStepFragment.
 */
package app.pen;

import com.prirorio.esysta.R;

import app.step.FinalStepFragment;

public class PenStepFourFragment extends FinalStepFragment {

	@Override
	public int getStepId() {
		return 3;
	}

	@Override
	protected int getDescriptionResId() {
		return R.string.generic_pen_step_four_text;
	}

	@Override
	protected int getTitleResId() {
		return R.string.generic_pen_step_four_title;
	}
}
