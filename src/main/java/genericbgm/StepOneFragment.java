package genericbgm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirorio.esysta.R;

import app.step.StepFragment;

/**
 * Generic blood glucose meter set-up, step with id 0: how to make the meter ready to pair. Showing
 * it lets the stepper enable Next.
 */
public class StepOneFragment extends StepFragment {

    @Override
    public int getStepTitleResId() {
        return R.string.meter_step_one;
    }

    @Override
    public int getStepId() {
        return 0;
    }

    @Override
    public View r0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meter_step_one, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.meter_step_one);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.generic_bgm_step_one_text);
        return view;
    }
}
