// Bridge: the app's second name for androidx.fragment.app.FragmentStatePagerAdapter (see support.fragment.n_2).
package e0;

import androidx.fragment.app.FragmentManager;

public class n_2 extends support.fragment.n_2 {

    public n_2(FragmentManager fm) {
        super(fm);
    }
}
