package app.step;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import support.fragment.d_2;

public abstract class StepFragment extends d_2 {
    private StepHost host;

    @Override
    public void k0(Context context) {
        super.k0(context);
        // The context must implement StepHost, or this cast throws ClassCastException.
        host = (StepHost) context;
    }

    @Override
    public void v0() {
        super.v0();
        host = null;
    }

    @Override
    public void L0(View view, Bundle savedInstanceState) {
        super.L0(view, savedInstanceState);
        // Each time the view is created, the host moves to this fragment's step id with null data;
        // skipped once detached.
        if (host != null) {
            host.navigateToStep(getStepId(), null);
        }
    }

    protected abstract int getStepId();

    public abstract int getStepTitleResId();
}
