package app.step;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Every override only calls super, so this class adds no behaviour beyond StepFragment.
 */
public abstract class LifecycleFragment extends StepFragment {
    @Override
    public void k0(Context context) {
        super.k0(context);
    }

    @Override
    public void n0(Bundle savedInstanceState) {
        super.n0(savedInstanceState);
    }

    @Override
    public void L0(View view, Bundle savedInstanceState) {
        super.L0(view, savedInstanceState);
    }

    @Override
    public void H0() {
        super.H0();
    }

    @Override
    public void D0() {
        super.D0();
    }
}
