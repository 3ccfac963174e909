/*
 * Static instruction step that only inflates its layout and reports its title and position in the
 * sequence.
 */
package talrinia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirorio.esysta.R;

import app.step.StepFragment;

public class TalriNiaStepThreeFragment extends StepFragment {

    @Override
    public int getStepTitleResId() {
        return R.string.talrinia_step_three;
    }

    @Override
    public int getStepId() {
        // Position 2 in the sequence, after step two at 1 and before step four at 3.
        return 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_talrinia_step_three, container, false);
    }
}
