// Bridge: the app's name for androidx.fragment.app.FragmentStatePagerAdapter. Each renamed method is a
// bridge pair: the real method calls the letter method and the letter method calls the real one
// (super for destroyItem/instantiateItem), so a subclass may override either name. A subclass must
// override one of getCount/d and one of getItem/p (both are abstract in the library).
package support.fragment;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class n_2 extends FragmentStatePagerAdapter {

    public n_2(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return d();
    }

    public int d() {
        return getCount();
    }

    @Override
    public Fragment getItem(int position) {
        return p(position);
    }

    public Fragment p(int position) {
        return getItem(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    public void a(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return g(container, position);
    }

    public Object g(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
