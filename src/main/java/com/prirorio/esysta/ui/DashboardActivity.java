/*
 * Runs the main dashboard. It shows a four-page ViewPager of fragments inside a scroll view
 * wrapped by swipe-to-refresh, a floating add button, and a graph area that opens the history
 * screen. For a signed-in user, onCreate also picks a first-run flow: the onboarding wizard if it
 * is unfinished, otherwise the evaluation disclaimer until it is accepted. An optional "deeplink"
 * intent extra spotlights the add button or the assistant menu item. A pull calls refreshAllData,
 * and the spinner is cleared by entries-loaded, error and unauthorized events from the repository
 * bus, which the activity listens to only between onResume and onPause. Scroll offset, touch state
 * and refreshing together decide the app bar's elevation.
 */
package com.prirorio.esysta.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.dialog.OptionsDialog;
import app.events.DialogClickEvent;
import app.events.EntriesLoadedEvent;
import app.events.Flag;
import events.UnauthorizedEvent;
import app.log.AppPreferences;
import app.log.DeviceSupport;
import app.log.DialogHelper;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.ui.widget.ObservableScrollView;
import com.prirorio.esysta.ui.widget.ObservableSwipeRefreshLayout;
import com.prirorio.esysta.ui.widget.PageIndicator;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.appbar.AppBarLayout;

import app.onboarding.EmpowermentFragment;
import app.onboarding.EvaluationFragment;
import app.onboarding.GlucoseFragment;
import app.onboarding.GlucoseOverviewFragment;

public class DashboardActivity extends NavigationActivity implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollView.ScrollCallbacks {

    /**
     * True from the first ACTION_MOVE until ACTION_UP or ACTION_CANCEL, as set by the swipe
     * layout's touch listener; onScrolled reads it to keep the app bar raised while a finger is
     * dragging.
     */
    private boolean touching;
    /**
     * Fixed in onCreate from the signed-in state; page-scroll callbacks restore the swipe layout
     * to this value after a drag ends.
     */
    private boolean refreshAllowed;
    private ObservableScrollView scrollView;
    private ObservableSwipeRefreshLayout swipeRefresh;
    private AppBarLayout appBar;
    private MenuItem assistantMenuItem;

    private void setToolbarTitle() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setTitle(R.string.title_dashboard);
    }

    /**
     * Deeplink 3 and 5 spotlight the fab with different texts, and 4 spotlights the assistant menu
     * item. Tapping the target opens the add-entry sheet or the assistant. Any other value returns
     * before anything is shown.
     */
    private void showShowcase(int deeplink) {
        TapTarget targetBuilder = null;
        TapTargetView.Listener listener = null;

        switch (deeplink) {
            case 3:
                targetBuilder = TapTarget.forView(
                        findViewById(R.id.fab),
                        getString(R.string.showcase_header_plus_button_one_day_onboarding))
                        .outerCircleColor(R.color.primary)
                        .outerCircleAlpha(0.96F)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(25)
                        .textColor(R.color.white)
                        .drawShadow(false)
                        .cancelable(true)
                        .transparentTarget(true);

                listener = new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        showAddEntrySheet(null);
                    }
                };
                break;
            case 4:
                // The dashboard menu is inflated here so forToolbarMenuItem has an assistant item
                // to locate, because this runs from onCreate, which is earlier than
                // onCreateOptionsMenu.
                Toolbar toolbar = findViewById(R.id.toolbar);
                toolbar.inflateMenu(R.menu.dashboard);

                targetBuilder = TapTarget.forToolbarMenuItem(
                        toolbar,
                        R.id.menu_assistant,
                        getString(R.string.showcase_header_traffic_light_four_days_onboarding))
                        .outerCircleColor(R.color.primary)
                        .outerCircleAlpha(0.9F)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(25)
                        .textColor(R.color.white)
                        .drawShadow(false)
                        .cancelable(true)
                        .transparentTarget(false);

                listener = new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        // This path opens the assistant directly, without the voucher-time check
                        // that onOptionsItemSelected applies to the same menu item.
                        startActivity(new Intent(DashboardActivity.this, AssistantActivity.class));
                    }
                };

                break;

            case 5:
                targetBuilder = TapTarget.forView(
                        findViewById(R.id.fab),
                        getString(R.string.showcase_header_plus_button_seven_days_inactiv))
                        .outerCircleColor(R.color.primary)
                        .outerCircleAlpha(0.96F)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(25)
                        .textColor(R.color.white)
                        .drawShadow(false)
                        .cancelable(true)
                        .transparentTarget(true);

                listener = new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        showAddEntrySheet(null);
                    }
                };

                break;

            default:
                return;
        }

        TapTargetView.showFor(this, targetBuilder, listener);
    }

    @Override
    public void onScrolled(int yOffset) {
        // Raised when any one of these holds. For example, yOffset 0 with no touch and no refresh
        // gives elevation 0F, and yOffset 1 gives the full dimension.
        boolean hasElevation = touching || swipeRefresh.isRefreshing() || yOffset > 0;
        float elevation = getResources().getDimension(R.dimen.app_bar_elevation);
        appBar.setElevation(hasElevation ? elevation : 0F);
    }

    void showEvaluationDisclaimer() {
        OptionsDialog optionsDialog = new OptionsDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("icon_id", R.drawable.ic_din_warning_black_24dp);
        arguments.putInt("title_id", R.string.dialog_title_evaluation_disclaimer);
        arguments.putInt("message_id", R.string.dialog_msg_evaluation_disclaimer);
        arguments.putInt("positive_button_id", R.string.accept);
        // Id 1 is the value onDialogClickEvent tests for, which links the accept button to marking
        // the disclaimer done.
        arguments.putInt("click_event_id", 1);

        optionsDialog.setArguments(arguments);

        // Not cancelable, so back or an outside tap cannot dismiss it, and only the accept button
        // closes it.
        optionsDialog.setCancelable(false);

        DialogHelper.showDialog(getSupportFragmentManager(), optionsDialog, OptionsDialog.TAG);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // While pages are dragged sideways, pull-to-refresh is switched off so a horizontal swipe
        // cannot start a refresh. Idle and settling both restore the signed-in value rather than
        // simply re-enabling it.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                swipeRefresh.setEnabled(refreshAllowed);
                break;

            case ViewPager.SCROLL_STATE_DRAGGING:
                swipeRefresh.setEnabled(false);
                break;

            case ViewPager.SCROLL_STATE_SETTLING:
                swipeRefresh.setEnabled(refreshAllowed);
                break;
        }
    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onRefresh() {
        // Starts a reload; the spinner stays on until one of the subscribed events below or
        // onPause turns it off.
        refreshAllData(true);
    }

    @com.squareup.otto.Subscribe
    public void onApiErrorEvent(final Flag flag) {
        // An API error flag ends the spinner, in the same way as a successful load does.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_dashboard);

        // The wizard and the disclaimer exclude each other: the disclaimer is considered only once
        // onboarding is done.
        if (AppPreferences.isSignedIn(this)) {

            if (!AppPreferences.isOnboardingWizardDone(this)) {
                // The wizard is started on top, and the rest of onCreate still sets up the
                // dashboard beneath it.
                startActivity(new Intent(this, OnboardingWizardActivity.class));
            } else if (!AppPreferences.isEvaluationDisclaimerDone(this)) {
                showEvaluationDisclaimer();
            }
        }

        setToolbarTitle();

        if (getIntent().hasExtra("deeplink")) {
            // getExtras cannot be null here because hasExtra just returned true; an int outside 3
            // to 5 shows nothing.
            showShowcase(getIntent().getExtras().getInt("deeplink"));
        }

        // Only the presence of this extra matters; its value is never read.
        if (getIntent().hasExtra("intent_extra_time_check")) {
            DialogHelper.checkTime(this);
        }

        appBar = findViewById(R.id.app_bar);

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(this);
        // Returning false leaves the gesture to the swipe layout itself. ACTION_UP calls
        // performClick and then falls through, so it clears touching just as ACTION_CANCEL does.
        swipeRefresh.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        touching = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        // fall through
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        refreshAllowed = AppPreferences.isSignedIn(this);
        swipeRefresh.setEnabled(refreshAllowed);

        scrollView = findViewById(R.id.scroll_view);
        scrollView.setCallbacks(this);
        // The listener is never removed, so elevation is recomputed after every layout pass,
        // including the first, before any scroll event.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onScrolled(scrollView.getScrollY());
            }
        });

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new DashboardPagerAdapter(getSupportFragmentManager()));
        // With four pages, a limit of 3 keeps every page's fragment alive whichever page is
        // current.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new ScalePageTransformer());

        PageIndicator pageIndicator = findViewById(R.id.page_indicator);
        pageIndicator.setPager(viewPager);

        viewPager.addOnPageChangeListener(this);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddEntrySheet(null);
            }
        });
        findViewById(R.id.graph_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, HistoryActivity.class);
                // The scale-up starts from the tapped view's left edge at top 0 and spans its full
                // width and height.
                androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), 0, view.getWidth(), view.getHeight());

                DialogHelper.startActivityWithOptions(DashboardActivity.this, intent, options);
                DialogHelper.startActivity(DashboardActivity.this, intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);

        assistantMenuItem = menu.findItem(R.id.menu_assistant);

        return true;
    }

    @Override
    protected int getDefaultCheckedItemId() {
        return R.id.nav_dashboard;
    }

    @com.squareup.otto.Subscribe
    public void onDialogClickEvent(final DialogClickEvent event) {
        // Only the positive button of the dialog with id 1 counts. If both devices are found, all
        // permissions are requested. If only the device is found without Talrinia, Bluetooth
        // permissions are requested. Otherwise no snackbar is shown.
        if (event.getClickEventId() == 1 && event.getWhich() == DialogInterface.BUTTON_POSITIVE) {
            // The disclaimer is recorded before the permission checks, whichever snackbar, if any,
            // follows.
            AppPreferences.markEvaluationDisclaimerDone(this);
            if (AppPreferences.isDeviceFound(this)
                    && AppPreferences.isTalriniaFound(this) && !PermissionActivity.hasAllPermissions(this)) {
                DialogHelper.showAllPermissionsSnackbar(coordinatorLayout, snackbar, this);
            } else if (AppPreferences.isDeviceFound(this) && !AppPreferences.isTalriniaFound(this)
                    && !PermissionActivity.hasBluetoothPermissions(this)) {
                DialogHelper.showBluetoothPermissionsSnackbar(coordinatorLayout, snackbar, this);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onEntriesLoaded(final EntriesLoadedEvent event) {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_assistant) {
            // The assistant opens only while the voucher time stored in preferences lies in the
            // future; otherwise voucher popup 12 is shown.
            if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(DashboardActivity.this))) {
                Intent intent = new Intent(DashboardActivity.this, AssistantActivity.class);
                startActivity(intent);
            } else {
                showVoucherPopup(12);
            }
        }


        // The superclass still handles every item, including the assistant one handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events that arrive after unregistering are no longer delivered, so the spinner is
        // cleared here directly instead of waiting for one.
        Application.getInstance().getRepository().unregister(this);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.getInstance().getRepository().register(this);
        showDataEntryPromptsIfNeeded();
    }

    @com.squareup.otto.Subscribe
    public void onUnauthorizedEvent(final UnauthorizedEvent event) {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    boolean isSyncRequired() {
        return true;
    }

    /**
     * A fixed page count of four; positions 0 to 3 each map to a new fragment of one type, and any
     * other position throws.
     */
    private class DashboardPagerAdapter extends FragmentStatePagerAdapter {

        DashboardPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new GlucoseFragment();

                case 1:
                    return new GlucoseOverviewFragment();

                case 2:
                    return new EvaluationFragment();

                case 3:
                    return new EmpowermentFragment();

                default:
                    throw new IllegalStateException("PageFragment is not defined.");
            }
        }
    }

    /**
     * Shrinks and fades neighbour pages. Scale is 1 minus the distance, floored at 0.87, so it
     * drops only for |position| below 0.13. At position 0.05, scale is 0.95, alphaFactor is
     * (0.95-0.87)/0.13, about 0.615, and alpha is 0.54+0.46×0.615, about 0.82. At 0.5, scale is
     * 0.87 and alpha is 0.54.
     */
    private class ScalePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            float minimumScaleFactor = 0.87F;

            // Pages more than one width away are fully hidden.
            if (position < -1.0F)
                view.setAlpha(0.0F);
            else if (position <= 1.0F) { // [-1.0F, 1.0F]
                float scaleFactor = Math.max(minimumScaleFactor, 1.0F - Math.abs(position));
                float vertMargin = pageHeight * (1.0F - scaleFactor) / 2.0F;
                float horzMargin = pageWidth * (1.0F - scaleFactor) / 2.0F;

                // Each scaled page is shifted toward the centre: pages on the left move right and
                // pages on the right move left, by the horizontal margin less half the vertical
                // one.
                if (position < 0.0F) {
                    view.setTranslationX(horzMargin - vertMargin / 2.0F);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2.0F);
                }

                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                float alphaFactor = (scaleFactor - minimumScaleFactor) / (1.0F - minimumScaleFactor);
                view.setAlpha(0.54F + 0.45999998F * alphaFactor);
            } else
                view.setAlpha(0.0F);
        }
    }
}
