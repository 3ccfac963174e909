/*
 * Base for the last step of a flow. It inflates the final-step layout and fills its title and
 * description views from string resources that each subclass supplies. The stepper title is always
 * the shared "done" string.
 */
package app.step;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirorio.esysta.R;

public abstract class FinalStepFragment extends StepFragment {

    abstract protected int getTitleResId();

    abstract protected int getDescriptionResId();

    @Override
    public int getStepTitleResId() {
        return R.string.connection_stepper_done;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_final, container, false);
        TextView titleTv = view.findViewById(R.id.title);
        TextView descTv = view.findViewById(R.id.text);

        titleTv.setText(getTitleResId());
        descTv.setText(getDescriptionResId());

        return view;
    }
}
