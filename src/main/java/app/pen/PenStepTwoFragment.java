/*
 * Second step, id 1, of the pen setup flow; it only inflates a static layout and supplies its
 * title and id, with no behavior of its own.
 */
package app.pen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirorio.esysta.R;

import app.step.StepFragment;

public class PenStepTwoFragment extends StepFragment {
	@Override
	public int getStepTitleResId() {
		return R.string.generic_pen_step_two;
	}

	@Override
	public int getStepId() {
		return 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_generic_pen_step_two, container, false);
		return view;
	}
}
