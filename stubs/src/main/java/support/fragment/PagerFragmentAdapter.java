// Bridge: the app's third name for androidx.fragment.app.FragmentStatePagerAdapter (see n_2).
package support.fragment;

import androidx.fragment.app.FragmentManager;

public class PagerFragmentAdapter extends n_2 {

    public PagerFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
}
