/*
 * Walks the user through three instruction pages in a ViewPager, with a row of numbered step
 * indicators above it. The prev and next buttons move one page; at the ends they become close and
 * call exitInstructions, which goes to MyDevicesActivity when opened from the stepper and not from
 * the wizard, and otherwise finishes. Each page selection recolours the indicators, scrolls the
 * row and shows the evaluation disclaimer on the last page. The app bar state and the current page
 * survive recreation through saved state.
 */
package com.prirorio.esysta.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.prirorio.esysta.R;
import com.prirorio.esysta.ui.widget.CircleView;
import com.google.android.material.appbar.AppBarLayout;

import app.dialog.OptionsDialog;

import app.log.DialogHelper;

import glucose.graph.AppBarStateListener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Locale;

public class TalriNiaInstructionsActivity extends AppCompatActivity {

    private LinearLayout stepsContainer;
    private HorizontalScrollView stepperScrollView;
    private ViewPager viewPager;
    private Button prevButton;
    private Button nextButton;
    /**
     * Last state value reported by AppBarStateListener, not a pixel offset. On restore, a saved
     * value of 2 collapses the bar without animation.
     */
    private int appBarOffset;
    private int primaryColor;
    private int greyColor;
    private int textPrimaryColor;
    private int textHintColor;
    /**
     * Page fragments keyed by their page index, filled in by onAttachFragment.
     */
    private final SparseArray<TalriNiaInstructionsPageFragment> pages = new SparseArray<>(3);
    private boolean fromStepper;
    private boolean fromWizard;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView so the status bar is
        // translucent from the first layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talrinia_instructions);

        // Colours are resolved once here because updateStepIndicators runs on every page change.
        primaryColor = androidx.core.content.ContextCompat.getColor(this, R.color.primary);
        greyColor = androidx.core.content.ContextCompat.getColor(this, R.color.grey);
        textPrimaryColor = androidx.core.content.ContextCompat.getColor(this, R.color.text_primary);
        textHintColor = androidx.core.content.ContextCompat.getColor(this, R.color.text_hint);

        if (getIntent().hasExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY_STEPPER")) {
            fromStepper = getIntent().getBooleanExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY_STEPPER", false);
        }
        if (getIntent().hasExtra("extra_parent_activity_wizard")) {
            fromWizard = getIntent().getBooleanExtra("extra_parent_activity_wizard", false);
        }

        setupToolbar();
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, int state) {
                    appBarOffset = state;
                }
            });
        }

        stepperScrollView = (HorizontalScrollView) findViewById(R.id.stepper);
        stepsContainer = (LinearLayout) findViewById(R.id.steps);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new StepsPagerAdapter(getSupportFragmentManager()));
        // A limit of 3 covers every page of the three, so no page is destroyed while the user
        // pages back and forth.
        viewPager.setOffscreenPageLimit(3);

        prevButton = (Button) findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousPage();
            }
        });

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage();
            }
        });

        // The page is restored before the change listener is added, so this jump does not fire
        // onPageSelected; the explicit updateStepIndicators call below brings the indicators up to
        // date.
        if (savedInstanceState != null) {
            appBarOffset = savedInstanceState.getInt("app_bar");
            if (2 == appBarOffset && appBarLayout != null) {
                appBarLayout.setExpanded(false, false);
            }

            viewPager.setCurrentItem(savedInstanceState.getInt("current"));
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Pages 0 and 1 show next, and page 2 shows close. On the prev button only page 0
                // shows close; for example, page 1 shows prev and next.
                if(position < 2) {
                    nextButton.setText(R.string.btn_next);
                } else {
                    nextButton.setText(R.string.btn_close);
                }
                if(position > 0) {
                    prevButton.setText(R.string.btn_prev);
                } else {
                    prevButton.setText(R.string.btn_close);
                }
                updateStepIndicators();
            }
        });

        // First call builds the indicator views. After a restore to the last page, it also shows
        // the disclaimer again.
        updateStepIndicators();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("app_bar", appBarOffset);
        outState.putInt("current", viewPager.getCurrentItem());
    }

    /**
     * The exit animation is applied only when the activity is really finishing, not on every
     * pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
    }

    /**
     * Back steps one page at a time and leaves only from the first page.
     */
    @Override
    public void onBackPressed() {
        goToPreviousPage();
    }

    /**
     * On the last page (index 2) the next button exits instead of paging.
     */
    private void goToNextPage() {
        final int currentPageIndex = viewPager.getCurrentItem();
        if (currentPageIndex < 2) {
            viewPager.setCurrentItem(currentPageIndex + 1, true);
        } else {
            exitInstructions();
        }
    }

    private void goToPreviousPage() {
        final int currentPageIndex = viewPager.getCurrentItem();
        if (currentPageIndex > 0) {
            viewPager.setCurrentItem(currentPageIndex - 1, true);
        } else {
            exitInstructions();
        }
    }

    private void exitInstructions() {
        if (fromStepper && !fromWizard) {
            Intent intent = new Intent(TalriNiaInstructionsActivity.this, MyDevicesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Builds the three indicator views on the first call only, when the container is empty. After
     * that, each call recolours them, using primary for the current page and grey or hint colours
     * for the rest, and hides each done mark. It then shows the disclaimer if page 2 is current
     * and scrolls the row.
     */
    private void updateStepIndicators() {
        final int currentPageIndex = viewPager.getCurrentItem();
        if (stepsContainer.getChildCount() == 0) {
            for (int i = 0; i < 3; i++) {
                stepsContainer.addView(createStepView(i, getStepTitleResId(i + 1)));
            }
        }

        for (int i = 0; i < stepsContainer.getChildCount(); i++) {
            final View step = stepsContainer.getChildAt(i);
            final CircleView circle = (CircleView) step.findViewById(R.id.circle);
            final TextView stepView = (TextView) step.findViewById(R.id.step);

            stepView.setVisibility(View.VISIBLE);
            final TextView title = (TextView) step.findViewById(R.id.title);
            final View done = step.findViewById(R.id.done);
            done.setVisibility(View.GONE);

            final int color;
            if (i == currentPageIndex) {
                circle.setFillColor(primaryColor);
                color = textPrimaryColor;
            } else {
                circle.setFillColor(greyColor);
                color = textHintColor;
            }

            title.setTextColor(color);
        }

        if (currentPageIndex == 2) {
            //Evaluation Disclaimer
            showEvaluationDisclaimer();
        }

        scrollStepperToCurrent();
    }

    /**
     * The number is the one-based index formatted for the default locale, so index 0 shows "1".
     * The connector line is hidden only on the third step.
     */
    private View createStepView(final int index, final int titleResId) {
        final View view = getLayoutInflater().inflate(R.layout.step_linear, stepsContainer, false);

        final TextView stepNumberView = (TextView)view.findViewById(R.id.step);
        stepNumberView.setText(String.format(Locale.getDefault(), "%d", index + 1));
        final TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(titleResId);

        if (index == 2) {
            //Hide connector line
            view.findViewById(R.id.connector_line).setVisibility(View.GONE);
        }

        return  view;
    }

    /**
     * Takes a one-based position; callers pass i + 1. Any value outside 1 to 3 returns 0.
     */
    private int getStepTitleResId(final int stepPosition) {
        switch(stepPosition) {
            case 1: {
                return R.string.talrinia_instructions_page_one_title;
            }
            case 2: {
                return R.string.talrinia_instructions_page_two_title;
            }
            case 3: {
                return R.string.talrinia_instructions_page_three_title;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * On the last page the row scrolls to the indicator before it; for example, page 2 scrolls to
     * the left edge of child 1. The listener waits for a layout pass, which the requestLayout
     * calls below trigger, so getLeft is measured. It then removes itself after the first run.
     */
    private void scrollStepperToCurrent() {
        final int currentPageIndex = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentPageIndex, true);
        //On the last page, scroll to the previous indicator
        final int currentStepIndicatorPosition =
                currentPageIndex == 2 ?
                        currentPageIndex - 1 :
                        currentPageIndex;
        final View target = stepsContainer.getChildAt(currentStepIndicatorPosition);
        stepperScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                stepperScrollView.smoothScrollTo(target.getLeft(), 0);
                DialogHelper.removeOnGlobalLayoutListener(stepperScrollView, this);
            }
        });

        stepsContainer.requestLayout();
        stepperScrollView.requestLayout();
    }

    /**
     * The close icon calls exitInstructions directly, leaving from any page, unlike Back, which
     * steps through the pages.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitInstructions();
                }
            });
        }
    }

    /**
     * Each attached page fragment is stored under its getPageIndex, so a recreated fragment
     * replaces its old entry.
     */
    @Override
    public void onAttachFragment(androidx.fragment.app.Fragment fragment) {
        super.onAttachFragment(fragment);

        if(fragment instanceof TalriNiaInstructionsPageFragment) {
            final TalriNiaInstructionsPageFragment page = (TalriNiaInstructionsPageFragment)fragment;
            pages.put(page.getPageIndex(), page);
        }
    }

    /**
     * FragmentStatePagerAdapter over a fixed three pages. getItem creates a fresh fragment from
     * the position whenever the pager needs one.
     */
    private class StepsPagerAdapter extends FragmentStatePagerAdapter {

        StepsPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(final int pos) {
            return TalriNiaInstructionsPageFragment.newInstance(pos);
        }
    }

    /**
     * A non-cancelable warning dialog with only an accept button, shown under OptionsDialog.TAG
     * each time the last page becomes current.
     */
    private void showEvaluationDisclaimer() {
        OptionsDialog dialog = new OptionsDialog();

        Bundle argument = new Bundle();
        argument.putInt("icon_id", R.drawable.ic_din_warning_black_24dp);
        argument.putInt("title_id", R.string.dialog_title_evaluation_disclaimer);
        argument.putInt("message_id", R.string.talrinia_instructions_page_three_hint);
        argument.putInt("positive_button_id", R.string.accept);
        dialog.setArguments(argument);
        dialog.setCancelable(false);

        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }
}
