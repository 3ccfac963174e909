/*
 * Shows glucose and insulin history as a five-page pager of charts, each page covering three days
 * in portrait or seven in landscape. currentDate holds the first day of page 0, and every page,
 * the title and the saved state are computed from it. The pager is kept on the middle page: after
 * each swipe the date is shifted, the adapter's pages are swapped and reloaded, and the pager
 * jumps back to the middle. Building a page through getWeek may also ask the sync for older data,
 * with a blocking progress dialog that stays up until one of three bus events clears the loading
 * flag.
 */
package com.prirorio.esysta.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.Profile;

import app.dialog.OptionsDialog;
import app.events.Flag;
import app.events.MoreEntriesAvailableEvent;
import app.events.NoMoreEntriesEvent;
import glucose.graph.GlucoseChartView;
import glucose.graph.GlucoseGraphView;
import adapters.WeekPagerAdapter;
import adapters.WeekRow;
import app.sync.SyncRequests;
import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.DialogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class HistoryActivity extends NavigationActivity implements WeekPagerAdapter.WeekProvider, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String[] EVENT_DATE_PROJECTION = new String[] {"event_date"};
    private static final String[] LOADER_SELECTION_ARGS = new String[] {Item.RestMethod.DELETE.name(), Item.Kind.INSULIN.name(), Item.Kind.GLUCOSE.name()};
    private static final String[] ENTRY_PROJECTION = new String[] {"kind", "event_date", "glucose_value_mgdl", "glucose_measurement_status",
            "insulin_value", "insulin_color"};

    /**
     * Set from the orientation at creation; it decides the page span and the week alignment on
     * restore.
     */
    private boolean isLandscape;
    /**
     * Day restored from saved state, in milliseconds. It stays 0 on a fresh start, which makes the
     * one-week test in onSaveInstanceState fail.
     */
    private long savedMillis;
    private int pageDays;
    private boolean showInsulinMarkers;
    private int lowLimit;
    private int highLimit;
    private Profile.GlucoseUnit glucoseUnit;
    /**
     * Start of the oldest period from preferences, converted to milliseconds, or null when the
     * preference gives none.
     */
    private Long minTimeMillis;
    /**
     * True while a request for older entries is running, so further requests are blocked until a
     * bus event clears it.
     */
    private boolean isLoading;

    /**
     * Midnight of the first day of page 0; page n starts n * pageDays days later.
     */
    private GregorianCalendar currentDate;
    private WeekPagerAdapter pagerAdapter;
    private int currentPage;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            pageDays = 7;
        } else {
            isLandscape = false;
            pageDays = 3;
        }
        showInsulinMarkers = true;
        lowLimit = AppPreferences.getGlucoseLimitLow(this);
        highLimit = AppPreferences.getGlucoseLimitHigh(this);
        glucoseUnit = AppPreferences.getGlucoseUnit(this);
        loadMinTime();

        currentDate = new GregorianCalendar();
        // On a fresh start, the middle page ends on the day of the newest entry (the same query as
        // the graph loader), or on today when there is none.
        if (savedInstanceState == null) {
            long delta = System.currentTimeMillis();
            Cursor data = getContentResolver().query(ItemsContract.CONTENT_URI,
                    EVENT_DATE_PROJECTION,
                    "rest_method != ? " +
                            "AND ((kind = ? AND insulin_value IS NOT NULL AND insulin_preparation_confirmed = 1) OR kind = ?)",
                    LOADER_SELECTION_ARGS,
                    "event_date DESC, ble_sequence_number DESC, cloud_id DESC LIMIT 1");
            if (data.moveToFirst()) {
                delta = Item.getEventDateTimeInMillisFromCursor(data);
            }
            data.close();
            currentDate.setTimeInMillis(delta);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
        } else {
            savedMillis = savedInstanceState.getLong("millis");
            currentDate.setTimeInMillis(savedMillis);
            // Landscape pages are aligned to weeks: the restored day moves forward to the next
            // Sunday unless it already is one. Example: Wednesday is day 4, so 7 - 4 + 1 = 4 days
            // forward lands on Sunday, and after the shift below the middle page runs Monday
            // through Sunday.
            if (isLandscape) {
                int firstDayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
                if (firstDayOfWeek != Calendar.SUNDAY) {
                    currentDate.add(Calendar.DAY_OF_WEEK, 7 - firstDayOfWeek + Calendar.SUNDAY);
                }
            }
        }

        // The first shift makes the date the start of a page that ends on the chosen day; the
        // second moves back two pages to page 0. Example in portrait: a newest entry on the 20th
        // gives the 18th, then the 12th, so page 2 covers the 18th to the 20th.
        currentDate.add(Calendar.DAY_OF_MONTH, -(pageDays - 1));
        currentDate.add(Calendar.DAY_OF_MONTH, -(pageDays * 2));

        updateTitle();

        // Five pages with the visible one at index 2 leave two on each side, which the offscreen
        // limit of 2 keeps built.
        pagerAdapter = new WeekPagerAdapter(5, this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // count is the middle index; the work waits until scrolling has settled.
                    int count = 2;
                    GregorianCalendar newDate = new GregorianCalendar();
                    newDate.setTimeInMillis(currentDate.getTimeInMillis());
                    currentPage = pager.getCurrentItem();
                    int offset = Math.abs(count - currentPage);
                    // Example, one page left: offset is 1, currentDate moves back pageDays days,
                    // the pairs (3,4), (2,3), (1,2), (0,1) are swapped, and page 0 is reloaded.
                    // With offset 2 the swaps are (2,4), (1,3), (0,2), the loop stops at i = 1,
                    // and pages 1 and 0 are reloaded.
                    if (currentPage < count) {
                        newDate.add(Calendar.DAY_OF_MONTH, -pageDays * offset);
                        currentDate = newDate;
                        updateTitle();

                        for (int i = count * 2; i > 0; i--) {
                            if (i - offset < 0) {
                                break;
                            }
                            pagerAdapter.swapWeeks(i - offset, i);
                        }
                        for (int i = offset; i > 0; i--) {
                            pagerAdapter.reloadWeek(i - 1);
                        }
                    } else if (currentPage > count) {
                        newDate.add(Calendar.DAY_OF_MONTH, pageDays * offset);
                        currentDate = newDate;
                        updateTitle();

                        for (int i = 0; i < count * 2; i++) {
                            if (i + offset > count * 2) {
                                break;
                            }
                            pagerAdapter.swapWeeks(i + offset, i);
                        }
                        for (int i = offset; i < count * 2; i++) {
                            pagerAdapter.reloadWeek(i + 1);
                        }
                    }
                    // Jumping back without animation keeps two pages of room on each side for the
                    // next swipe.
                    pager.setCurrentItem(count, false);
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
        // Matches the middle index; onPostCreate selects it once the adapter is attached.
        currentPage = 2;

        if (!AppPreferences.isHistoryView(this)) {
            AppPreferences.markHistoryViewed(this);
        }

        AppPreferences.registerPreferenceListener(this, this);
        // Registration on the repository's bus delivers the three Subscribe events below until
        // onDestroy unregisters it.
        Application.getInstance().getRepository().register(this);
    }

    @Override
    protected int getDefaultCheckedItemId() {
        return R.id.nav_history;
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            DialogHelper.handleBackPressed(this, getOnBackPressedDispatcher());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        pager.setCurrentItem(currentPage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        GregorianCalendar newDate = new GregorianCalendar();
        newDate.setTimeInMillis(currentDate.getTimeInMillis());
        // The inverse of onCreate: two pages forward from page 0, then to the last day of that
        // page, gives the last day of the middle page, which onCreate treats as the day to end on.
        newDate.add(Calendar.DAY_OF_MONTH, pageDays * 2);
        newDate.add(Calendar.DAY_OF_MONTH, pageDays - 1);
        long millis = newDate.getTimeInMillis();
        // In landscape the restored day was pushed forward to a Sunday. When that Sunday is later
        // than the restored day and less than a week after it, the restored day is saved instead,
        // so switching back to portrait ends on the same day as before.
        if (isLandscape && savedMillis < millis && Math.abs(millis - savedMillis) < android.text.format.DateUtils.WEEK_IN_MILLIS) {
            millis = savedMillis;
        }
        outState.putLong("millis", millis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppPreferences.unregisterPreferenceListener(this, this);
        Application.getInstance().getRepository().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onMoreEntriesLoaded(MoreEntriesAvailableEvent event) {
        // Older rows have arrived, so every page is rebuilt from the database before the progress
        // dialog goes.
        isLoading = false;
        pagerAdapter.reloadAll();
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
    }

    @Override
    void refreshAllData(boolean force) {
        requestMoreEntries();

        super.refreshAllData(force);
    }

    private void loadMinTime() {
        minTimeMillis = AppPreferences.getPeriodMin(this);
        if (minTimeMillis != null) {
            // The preference is in seconds; it is scaled to milliseconds so it compares with
            // calendar times.
            minTimeMillis *= android.text.format.DateUtils.SECOND_IN_MILLIS;
        }
    }

    private void requestMoreEntries() {

        // Requests only when signed in, when no request is pending, and when the oldest period is
        // either unknown or later than the start of page 0. getWeek calls this for every page it
        // builds, so the flag keeps requests to one at a time. The dialog cannot be cancelled and
        // stays until a bus event dismisses it.
        if (AppPreferences.isSignedIn(this) && !isLoading && (minTimeMillis == null || currentDate.getTimeInMillis() < minTimeMillis)) {
            isLoading = true;
            OptionsDialog dialog = new OptionsDialog();

            final Bundle args = new Bundle();
            args.putInt("view_id", R.layout.dialog_progress);
            args.putBoolean("indeterminate", true);
            args.putInt("message_id", R.string.loading_data);
            dialog.setArguments(args);
            dialog.setCancelable(false);

            DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);

            SyncRequests.requestMore(this);
        }
    }

    private void updateTitle() {
        GregorianCalendar toDate = new GregorianCalendar();
        toDate.setTimeInMillis(currentDate.getTimeInMillis());
        // The title is the first day of the middle page, two pages after page 0.
        toDate.add(Calendar.DAY_OF_MONTH, pageDays * 2);

        setTitle(DateFormatter.formatDate(this, toDate.getTimeInMillis()));
    }

    /**
     * Builds one page's chart from a direct query over its pageDays window, padded by a day on
     * each side. Unlike the graph fragment, insulin rows are kept whatever their value. The
     * limits, unit and marker flag come from the fields at build time.
     */
    private GlucoseChartView buildChart(GregorianCalendar columnDate) {

        // Fill containers
        ArrayList<GlucoseGraphView.GlucosePoint> glucosePoints = new ArrayList<>();
        ArrayList<GlucoseGraphView.InsulinPoint> insulinPoints = new ArrayList<>();

        long fromTime = columnDate.getTimeInMillis();
        long toTime = fromTime + (pageDays * android.text.format.DateUtils.DAY_IN_MILLIS);

        String[] entrySelectionArgs = new String[] {
                Item.Kind.GLUCOSE.name(),
                Item.Kind.INSULIN.name(),
                Item.RestMethod.DELETE.name(),
                Long.toString(fromTime - android.text.format.DateUtils.DAY_IN_MILLIS),
                Long.toString(toTime + android.text.format.DateUtils.DAY_IN_MILLIS),
                Insulin.Aeration.NONE.name()
        };

        Cursor data = getContentResolver().query(ItemsContract.CONTENT_URI,
                ENTRY_PROJECTION,
                "kind IN (?, ?) " +
                        "AND rest_method != ? " +
                        "AND event_date > ? " +
                        "AND event_date < ? " +
                        "AND (insulin_preparation_confirmed = 1 OR insulin_preparation_confirmed IS NULL ) " +
                        "AND (insulin_aeration IS NULL OR insulin_aeration = ?)",
                entrySelectionArgs,
                "kind ASC, insulin_value DESC, event_date ASC, ble_sequence_number ASC, cloud_id ASC");

        while (data.moveToNext()) {
            Item.Kind itemKind = Item.getKindFromCursor(data);
            GregorianCalendar eventDate = new GregorianCalendar();
            eventDate.setTimeInMillis(Item.getEventDateTimeInMillisFromCursor(data));

            if (Item.Kind.GLUCOSE == itemKind) {
                glucosePoints.add(new GlucoseGraphView.GlucosePoint(eventDate, Glucose.getValueInMgdlFromCursor(data), Glucose.getMeasurementStatusFromCursor(data)));
            } else if (Item.Kind.INSULIN == itemKind) {
                insulinPoints.add(new GlucoseGraphView.InsulinPoint(eventDate, Insulin.getValueFromCursor(data), Insulin.getColorFromCursor(data)));
            }
        }
        data.close();

        return new GlucoseChartView(this, columnDate, pageDays, showInsulinMarkers, lowLimit, highLimit, glucosePoints, insulinPoints, glucoseUnit);
    }

    @com.squareup.otto.Subscribe
    public void onNoMoreEntriesLoaded(NoMoreEntriesEvent event) {
        // No older rows came, so the pages are left as they are and only loading ends.
        isLoading = false;
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
    }

    @com.squareup.otto.Subscribe
    public void onApiErrorEvent(Flag event) {
        // An error ends loading the same way, so a later page build can ask again.
        isLoading = false;
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each known key refreshes its cached value, and then all pages are rebuilt because each
        // chart holds the values it was built with. Any other key returns before the rebuild.
        if ("pref_period_min".equals(key)) {
            loadMinTime();
        } else if ("pref_glucose_unit".equals(key)) {
            glucoseUnit = AppPreferences.getGlucoseUnit(this);
        } else if ("pref_glucose_limit_low".equals(key)) {
            lowLimit = AppPreferences.getGlucoseLimitLow(this);
        } else if ("pref_glucose_limit_high".equals(key)) {
            highLimit = AppPreferences.getGlucoseLimitHigh(this);
        } else {
            return;
        }
        pagerAdapter.reloadAll();
    }

    @Override
    public WeekRow getWeek(int position) {
        // Called for each page the adapter builds, so paging toward older days is what triggers
        // fetching older entries.
        requestMoreEntries();

        GregorianCalendar columnDate = new GregorianCalendar();
        columnDate.setTimeInMillis(currentDate.getTimeInMillis());
        // Example in portrait with currentDate on the 12th: position 2 gives the 18th.
        columnDate.add(Calendar.DAY_OF_MONTH, position * pageDays);

        FrameLayout holder = new FrameLayout(this);
        holder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        holder.addView(buildChart(columnDate));

        return new WeekRow(columnDate, holder);
    }

}
