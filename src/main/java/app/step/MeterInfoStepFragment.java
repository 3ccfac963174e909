package app.step;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirorio.esysta.R;

/**
 * A meter set-up's step with id 0: how to make the meter ready to pair. Showing it lets the stepper
 * enable Next.
 */
public abstract class MeterInfoStepFragment extends StepFragment {

    /** The meter's own instructions. */
    protected abstract int getTextResId();

    @Override
    public int getStepTitleResId() {
        return R.string.meter_step_one;
    }

    @Override
    public int getStepId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meter_step_one, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.meter_step_one);
        ((TextView) view.findViewById(R.id.text)).setText(getTextResId());
        return view;
    }
}
