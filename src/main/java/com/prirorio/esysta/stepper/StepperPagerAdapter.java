package com.prirorio.esysta.stepper;

import android.util.SparseArray;
import android.view.ViewGroup;

import app.step.StepFragment;

import androidx.fragment.app.FragmentManager;
import support.fragment.n_2;

class StepperPagerAdapter extends n_2 {

    /**
     * Pages keyed by position; the page count is the number of stored entries.
     */
    private final SparseArray<StepFragment> pages = new SparseArray<>();

    StepperPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    /**
     * Destroying a page removes its entry, and instantiating it stores it again.
     */
    @Override
    public void a(final ViewGroup container, final int position, final Object object) {
        super.a(container, position, object);
        pages.remove(position);
    }

    @Override
    public int d() {
        return pages.size();
    }

    @Override
    public Object g(final ViewGroup container, final int position) {
        final StepFragment page = (StepFragment) super.g(container, position);
        pages.put(position, page);
        return page;
    }

    public void setPage(final int position, final StepFragment fragment) {
        pages.put(position, fragment);
    }

    @Override
    public StepFragment p(final int position) {
        return pages.get(position);
    }
}
