/*
 * Step fragment whose lifecycle callbacks each only delegate to the superclass, so it behaves like
 * StepFragment: onAttach still stores the host there, and onViewCreated still reports the step id
 * to it.
 */
package app.step;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class LifecycleFragment extends StepFragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
