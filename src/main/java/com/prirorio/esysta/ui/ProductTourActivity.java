/*
 * Shows a product tour in a ViewPager with 7 pages when AppPreferences.isDigaStatus is true and 6
 * otherwise, each page built by ProductTourPageFragment.newInstance from its index. Next advances,
 * turns into Done on the last page and then falls through to the same finish as Skip, which
 * returns RESULT_OK. Back moves one page back, and on page 0 it leaves the tour; when the tour was
 * started with the START_SIGN_UP action, it also closes the task's activities and skips the
 * closing animation.
 */
package com.prirorio.esysta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirorio.esysta.R;
import com.prirorio.esysta.ui.widget.PageIndicator;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.MemoryPolicy;
import app.log.AppPreferences;

/**
 * The Activity class which provides an Product Tour.
 */
public class ProductTourActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set once in onCreate; the adapter, the Next button and the page listener all treat pageCount
     * - 1 as the last index.
     */
    int pageCount;
    private ViewPager pager;
    /**
     * Set only by back on page 0 under the sign-up action; it stops onPause from playing the
     * closing animation.
     */
    private boolean signUpStarted;
    private ImageView backgroundImage;
    private Button skipButton;
    private Button nextButton;
    private SparseArray<ProductTourPageFragment> pageFragments;


    /**
     * Close the product tour with a successful result.
     */
    private void finishTour() {
        this.setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A new map sized to pageCount is created on every attach, and the fragment is stored
        // under its own page index.
        pageFragments = new SparseArray<>(pageCount);
        if (fragment instanceof ProductTourPageFragment) {
            ProductTourPageFragment productTourPageFragment = (ProductTourPageFragment) fragment;
            pageFragments.put(productTourPageFragment.getPageIndex(), productTourPageFragment);
        }
    }

    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0) {
            // On page 0 the default back behaviour finishes the tour before the action check runs.
            super.onBackPressed();

            if (TextUtils.equals("com.prirorio.esysta.action.START_SIGN_UP", getIntent().getAction())) {
                signUpStarted = true;
                // finishAffinity also finishes the activities below this one in the task that
                // share its affinity.
                ActivityCompat.finishAffinity(this);
            }
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                int nextPage = pager.getCurrentItem();
                // With pageCount 6, Next on pages 0 to 4 advances; on page 5 it falls through to
                // the skip case and finishes.
                if (nextPage < pageCount - 1) {
                    pager.setCurrentItem(nextPage + 1, true);
                    break;
                }
            case R.id.btn_skip:
                finishTour();
                break;
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        // draw behind a translucent status bar
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_tour);

        pageCount = AppPreferences.isDigaStatus(getBaseContext()) ? 7 : 6;

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        backgroundImage = (ImageView) findViewById(R.id.background);
        // NO_CACHE keeps the background bitmap out of Picasso's memory cache, and fit waits until
        // the view is measured so the image can be scaled and center-cropped to it.
        Picasso
                .with(this)
                .load(R.drawable.product_tour_bg_dim)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .priority(Picasso.Priority.HIGH)
                .fit()
                .centerCrop()
                .into(backgroundImage);

        // Set the pager the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TourPagerAdapter(getSupportFragmentManager()));
        // Keeps every tour page loaded, so swiping back does not rebuild its fragment.
        pager.setOffscreenPageLimit(pageCount - 1);

        // Bind the page indicator view to the view pager
        PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setPager(pager);

        //Bind button listeners
        skipButton = (Button) findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        // Register the listener to recognize when the page changes.
        pager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The closing animation is skipped after a sign-up exit, because finishAffinity closes the
        // other activities too.
        if (!signUpStarted && isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
    }

    /**
     * As a field initializer it exists before onCreate registers it, and it touches the buttons
     * only when a page is selected, after they are bound.
     */
    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position < pageCount - 1) {
                //display the skip button
                skipButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.btn_next);
            } else {
                //hide the skip button on last page
                skipButton.setVisibility(View.GONE);
                nextButton.setText(R.string.btn_done);
            }
        }
    };

    /**
     * Adapter for the product tour.
     */
    private class TourPagerAdapter extends FragmentStatePagerAdapter {
        TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads the field at call time, after onCreate has set it.
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return ProductTourPageFragment.newInstance(position);
        }
    }
}
