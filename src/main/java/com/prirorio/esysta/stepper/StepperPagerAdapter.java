/*
 * Serves step pages to the ViewPager from a SparseArray keyed by position and filled by setPage.
 * getItem returns the registered or instantiated fragment, and getCount is the number of stored
 * entries.
 */
package com.prirorio.esysta.stepper;

import android.util.SparseArray;
import android.view.ViewGroup;

import app.step.StepFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class StepperPagerAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<StepFragment> pages = new SparseArray<>();

    StepperPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, position, object);
        pages.remove(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final StepFragment page = (StepFragment) super.instantiateItem(container, position);
        pages.put(position, page);
        return page;
    }

    public void setPage(final int position, final StepFragment fragment) {
        pages.put(position, fragment);
    }

    @Override
    public StepFragment getItem(final int position) {
        return pages.get(position);
    }
}
