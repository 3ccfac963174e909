/*
 * Base fragment for one step of a stepper. It keeps the attaching context as its StepHost and,
 * once its view exists, tells the host which step it shows.
 */
package app.step;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;


public abstract class StepFragment extends Fragment {
    private StepHost host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (StepHost) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Host is null before onAttach and after onDetach, so the report is skipped then; the data
        // map passed is always null.
        if (host != null) {
            host.navigateToStep(getStepId(), null);
        }
    }

    protected abstract int getStepId();

    public abstract int getStepTitleResId();
}
