/*
 * Shows one evaluation card per day in a seven-page pager that always settles back on its middle
 * page, loading each card from the local evaluation store. mCalendar holds the middle page's date:
 * createPage derives each page's date from it, and the page-change listener moves it and
 * rearranges pages when a swipe settles. When a page nears the oldest requested date,
 * requestEvaluations starts a server sync, guarded by mRequestingMore. ContentLoadedSubscriber is
 * registered through setSubscribed from onCreate/onStart until onStop, and handles the resulting
 * SlotIndex events by refreshing pages, updating the empty state or clearing the guard. Several
 * paths post EvaluationFragmentReloadEvent to the repository.
 */
package app.onboarding;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.entity.EvaluationDetails;
import com.prirorio.esysta.receiver.LocaleReceiver;
import com.prirorio.esysta.ui.EvaluationActivity;
import com.prirorio.esysta.ui.widget.EvaluationViewPager;

import adapters.CalendarPage;
import adapters.CalendarPagerAdapter;
import app.events.EvaluationFragmentReloadEvent;
import app.events.SlotIndex;
import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.EvaluationDao;
import app.log.Logger;
import app.sync.SyncRequests;
import com.squareup.otto.Subscribe;
import app.helper.DataSyncHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EvaluationPagerFragment extends Fragment implements CalendarPagerAdapter.PageFactory {

    public static final String TAG = EvaluationPagerFragment.class.getSimpleName() + ".TLE";
    /**
     * PAGE_LIMIT only bounds the backward shift loop. PAGE_COUNT is the adapter size, and
     * PAGE_COUNT / 2 = 3 is the middle index the pager returns to.
     */
    private static final int PAGE_LIMIT = 7;
    private static final int PAGE_COUNT = 7;
    private static final long DAY_MILLIS = 86400000L;
    /**
     * 30 × 86,400,000 = 2,592,000,000 ms, the width of each local query window and of each step
     * back in requestEvaluations.
     */
    private static final long MONTH_MILLIS = DAY_MILLIS * 30;
    private final ContentLoadedSubscriber mContentSubscriber = new ContentLoadedSubscriber();
    private EvaluationViewPager mPager;
    private long mActiveDate;
    private CalendarPagerAdapter mCalendarPagerAdapter;

    /**
     * True while a sync request is pending; it blocks further requestEvaluations calls until a
     * SlotIndex event or clearRequestingRunnable resets it.
     */
    private int mCurrentPosition;
     private boolean mRequestingMore;

    private FrameLayout mContainer;
    private TextView mNoConnectionText;

    /**
     * Returns the middle page's time, or 0 when no calendar is set.
     */
    public long getCurrentMillis() {
        if (mCalendar == null) {
            return 0L;
        }
        return mCalendar.getTimeInMillis();
    }

    /**
     * Taken from EvaluationDao; 0 disables the pager, and left swipe is blocked while the middle
     * page is on this day.
     */
    private long mStartMillis = 0L;
    /**
     * Date of the middle page, at day start; page i shows this date plus (i − 3) days.
     */
    private GregorianCalendar mCalendar = DateFormatter.toDayCalendar(System.currentTimeMillis());
    /**
     * Oldest requested date; null means no evaluation period has been stored yet.
     */
    private Long mMinDate;
    private boolean mSubscribed = false;

    /**
     * Held as a single instance so the same runnable is both posted with postDelayed and passed to
     * removeCallbacks.
     */
    private final Runnable clearRequestingRunnable = () -> clearRequestingFlag();

    /**
     * Queries the 30 days ending at the page's time and uses only the first evaluation returned.
     * Its details are loaded by id and attached only when at least one exists. With no row, an
     * empty Evaluation goes to the card. The outer cursor is closed in both branches.
     */
    private View createWeekView(final GregorianCalendar calendar) {
        long max = calendar.getTimeInMillis();
        long min = max - MONTH_MILLIS;

        Evaluation evaluation = new Evaluation();


        Cursor cursor = EvaluationDao.queryEvaluations(getContext(), min, max);
        if (cursor.moveToFirst()){
            {
                evaluation = Evaluation.fromCursor(cursor);
                cursor.close();
                Cursor c = EvaluationDao.queryDetails(getContext(), evaluation.getId());
                if (c.getCount() != 0) {
                    // Rewinds before the loop so the first moveToNext lands on row 0.
                    c.moveToPosition(-1);
                    ArrayList<EvaluationDetails> details = new ArrayList<>();
                    while (c.moveToNext()){
                        EvaluationDetails details1 = EvaluationDetails.fromCursor(c);
                        details.add(details1);
                    }
                    evaluation.setDetails(details);
                }
                c.close();
            }

        } else {
            cursor.close();
        }


        EvaluationCardView calendarCardView = new EvaluationCardView(getContext(), evaluation);
        return calendarCardView.getRootView();
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
                // State 0 is ViewPager's idle state, so re-centring runs only once a swipe has
                // settled.
                if (position == 0) {
                    // Re-centre on the middle page and shift the already loaded pages accordingly
                    final GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(mCalendar.getTimeInMillis());
                    mCurrentPosition = mPager.getCurrentItem();
                    // Example: settling on page 1 gives offset 2. mCalendar moves back two days,
                    // swapPages runs for (4,6), (3,5), (2,4), (1,3), (0,2), and pages 1 and 0 are
                    // reloaded. Settling on page 5 also gives offset 2. mCalendar moves forward
                    // two days, swapPages runs for (2,0), (3,1), (4,2), (5,3), (6,4), and pages 3
                    // to 6 are reloaded.
                    int offset = Math.abs(PAGE_COUNT / 2 - mCurrentPosition);
                    if (mCurrentPosition < PAGE_COUNT / 2) {
                        calendar.add(Calendar.DAY_OF_MONTH, -offset);
                        mCalendar = calendar;
                        for (int i = PAGE_LIMIT - 1; i > 0; i--) {
                            if (i - offset < 0) {
                                break;
                            }
                            mCalendarPagerAdapter.swapPages(i - offset, i);
                        }

                        for (int i = offset; i > 0; i--) {
                            mCalendarPagerAdapter.reloadPage(i - 1);
                        }
                    } else if (mCurrentPosition > PAGE_COUNT / 2) {
                        calendar.add(Calendar.DAY_OF_MONTH, offset);
                        mCalendar = calendar;
                        for (int i = 0; i < PAGE_COUNT - 1; i++) {
                            if (i + offset > PAGE_COUNT - 1) {
                                break;
                            }
                            mCalendarPagerAdapter.swapPages(i + offset, i);
                        }

                        for (int i = offset; i < PAGE_COUNT - 1; i++) {
                            mCalendarPagerAdapter.reloadPage(i + 1);
                        }
                    }

                    // Jumps to the middle without animation, so the same day stays visible while
                    // mCalendar now names it.
                    mPager.setCurrentItem(PAGE_COUNT / 2, false);
                    // Right swipe stops when the middle day equals the stored period minimum plus
                    // one day, and is off when no minimum is stored. Left swipe stops on the start
                    // day.
                    Long min = AppPreferences.getEvalPeriodMin(getContext());
                    if (min != null) {
                        min = min + DAY_MILLIS;
                        mPager.setSwipeRightEnabled(!DateFormatter.isSameDay(calendar.getTimeInMillis(), min));
                    } else {
                        mPager.setSwipeRightEnabled(false);
                    }
                    mPager.setSwipeLeftEnabled(!DateFormatter.isSameDay(calendar.getTimeInMillis(), mStartMillis));
                }
            }

            @Override
            public void onPageSelected(int i) {
                mCurrentPosition = i;
            }
        };
    }


    private void clearRequestingFlag() {
        mRequestingMore = false;
    }

    /**
     * Does nothing while a request is pending, when signed out or when evaluations are already in
     * sync. Otherwise it marks a request pending and builds the period string from the stored
     * minimum, or from today's start if none is stored. It then moves mMinDate 30 days earlier, so
     * the 22-day check in createPage uses the new boundary, shows the progress dialog and starts
     * the sync.
     */
    private void requestEvaluations() {
        if (mRequestingMore || !AppPreferences.isSignedIn(getContext()) || AppPreferences.isEvalInSync(getContext())) {
            Logger.log(TAG, "mRequestingMore = " + mRequestingMore
                    + " in sync = " + AppPreferences.isEvalInSync(getContext()));
            return;
        }
        mRequestingMore = true;

        DataSyncHelper.prepare(requireActivity());

        mMinDate = AppPreferences.getEvalPeriodMin(getContext());
        if (mMinDate == null) {
            mMinDate = DateFormatter.getDayStart(System.currentTimeMillis());
        }
        String period = DateFormatter.formatDay(mMinDate) + "-30";
        mMinDate = mMinDate - MONTH_MILLIS;
        Logger.log(TAG, "period = " + period + " min = " + DateFormatter.formatMillis(mMinDate));
        EvaluationActivity.showProgressDialog(getChildFragmentManager());
        SyncRequests.requestDaysEvaluationOn(getContext(), period);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaluation, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
         mNoConnectionText = view.findViewById(R.id.text_no_connection);
        mContainer = view.findViewById(R.id.evaluation_container);
        // With no stored minimum and no sync yet, only a request is started and the pager is never
        // set up. mPager and mCalendarPagerAdapter then stay null, which updateEmptyState and the
        // SlotIndex handler check for.
        if (mMinDate == null && !AppPreferences.isEvalInSync(getContext())) {
            requestEvaluations();
        } else {
            mCalendarPagerAdapter = new CalendarPagerAdapter(PAGE_COUNT, this);
            mPager = view.findViewById(R.id.evaluation_details_pager);
            // Three offscreen pages on each side keep all seven pages alive around the middle one.
            mPager.setOffscreenPageLimit(PAGE_COUNT / 2);

            mPager.setAdapter(mCalendarPagerAdapter);
            mStartMillis = EvaluationDao.getStartMillis(getContext(), 3);
            if (mStartMillis == 0L) {
                mPager.setDisabled(true);
            } else {
                // The saved value is the middle day plus three days, so subtracting three gives
                // back the same middle page. After a language change the saved day is ignored and
                // the default calendar stays.
                if (savedInstanceState != null) {
                    if (!LocaleReceiver.isLanguageChanged(getContext())) {
                        long millis = savedInstanceState.getLong("millis");
                        mCalendar.setTimeInMillis(millis);
                        mCalendar.add(Calendar.DAY_OF_MONTH, -(PAGE_COUNT / 2));
                    }
                }
                else if (mActiveDate > 0 && !DateFormatter.isSameDay(mActiveDate, System.currentTimeMillis())) {
                    // An active date other than today, from the start_date argument, becomes the
                    // middle page, with left swipe allowed.
                    mCalendar = DateFormatter.toDayCalendar(mActiveDate);
                    mPager.setSwipeLeftEnabled(true);
                } else {
                    // Otherwise the pager opens on the start day, with left swipe blocked.
                    mCalendar.setTimeInMillis(mStartMillis);
                    mPager.setSwipeLeftEnabled(false);
                }


            }
            Logger.log(TAG, "--onCreate mCalendar = " + DateFormatter.formatCalendar(mCalendar) +
                    " active date = " + DateFormatter.formatMillis(mActiveDate));

            mPager.addOnPageChangeListener(createPageChangeListener());
            // Opens on the middle page, so three days lie on each side of mCalendar.
            mPager.setCurrentItem(PAGE_COUNT / 2, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start_date defaults to 0, which onViewCreated treats as having no active date.
        mActiveDate = getArguments().getLong("start_date", 0L);
        // Subscribing here lets events arrive before onStart; the later call from onStart is then
        // a no-op.
        setSubscribed(true);
        mMinDate = AppPreferences.getEvalPeriodMin(getContext());


    }

    @Override
    public void onResume() {
        super.onResume();
        // After a language change, resets to today and posts EvaluationFragmentReloadEvent, skipping the remaining
        // checks.
        if (LocaleReceiver.isLanguageChanged(getContext())) {
            mCalendar = DateFormatter.toDayCalendar(System.currentTimeMillis());
            Logger.log(TAG, "Language change collection");
            Application.getInstance().getRepository().post(new EvaluationFragmentReloadEvent());
            return;
        }
         if (mRequestingMore = AppPreferences.isEvalInSync(getContext())) {
             return;
         }

        // Without a stored minimum, returns to today and starts a request.
        if (mMinDate == null) {
            mCalendar = DateFormatter.toDayCalendar(System.currentTimeMillis());
            requestEvaluations();
        }

        long lastSyncDate = AppPreferences.getEvaluationLastSync(getContext());
        // If the last sync was before today's start, moves the active date to today and posts
        // EvaluationFragmentReloadEvent.
        if (lastSyncDate < DateFormatter.getDayStart(System.currentTimeMillis())) {
            mActiveDate = DateFormatter.getDayStart(System.currentTimeMillis());
            Application.getInstance().getRepository().post(new EvaluationFragmentReloadEvent());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Handler h =  new Handler(Looper.getMainLooper());
        h.removeCallbacks(clearRequestingRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the day three pages after the middle; onViewCreated takes those three days back
        // off when restoring.
        if (mCalendar != null) {
            GregorianCalendar c = new GregorianCalendar();
            c.setTimeInMillis(mCalendar.getTimeInMillis());
            c.add(Calendar.DAY_OF_MONTH, PAGE_COUNT / 2);
            outState.putLong("millis", c.getTimeInMillis());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setSubscribed(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setSubscribed(false);
    }

    /**
     * Registers or unregisters only when the state actually changes, so repeated calls with the
     * same value leave a single registration.
     */
    public void setSubscribed(boolean subscribed) {
        if (subscribed && !mSubscribed) {
            mSubscribed = true;
            Application.getInstance().getRepository().register(mContentSubscriber);
        }
        if (!subscribed && mSubscribed) {
            mSubscribed = false;
            Application.getInstance().getRepository().unregister(mContentSubscriber);
        }
    }

    @Override
    public CalendarPage createPage(int index) {
        // Example: index 0 is three days before the middle date and index 6 three days after.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(mCalendar.getTimeInMillis());
        int offset = index - PAGE_COUNT / 2;
        calendar.add(Calendar.DAY_OF_MONTH, offset);

        // Load more evaluations when the page gets close to the oldest loaded date
        if (mMinDate != null && mMinDate + 22 * DAY_MILLIS >= calendar.getTimeInMillis()) {
            // Example: with mMinDate on day D, every page dated D + 22 days or earlier calls
            // requestEvaluations, whose guard allows only one pending request.
            Logger.log(TAG, "Period min = " + DateFormatter.formatMillis(mMinDate)
                    + " calendar = " + DateFormatter.formatMillis(calendar.getTimeInMillis()));
            requestEvaluations();
        }

        // Each page is a full-size FrameLayout wrapping the card, paired with its date in a
        // CalendarPage.
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        frameLayout.addView(createWeekView(calendar));
        return new CalendarPage(calendar, frameLayout);
    }

    /**
     * Re-reads the stored minimum first. The no-connection text replaces the container when there
     * is no minimum, no adapter or no pages.
     */
    private void updateEmptyState() {
          mMinDate = AppPreferences.getEvalPeriodMin(getContext());
        if (mMinDate == null || mCalendarPagerAdapter == null || mCalendarPagerAdapter.getCount() == 0) {
             mMinDate = AppPreferences.getEvalPeriodMin(getContext());
            mNoConnectionText.setVisibility(View.VISIBLE);
            mContainer.setVisibility(View.GONE);
        } else {
            mNoConnectionText.setVisibility(View.GONE);
            mContainer.setVisibility(View.VISIBLE);
        }
    }

    class ContentLoadedSubscriber {

        @Subscribe
        public void onEvaluationsContentLoadedEvent(SlotIndex event) {
            // A non-zero index updates the empty state at once, but clears mRequestingMore only
            // after 2.5 seconds.
            if (event.getIndex() != 0) {
                Handler h =  new Handler(Looper.getMainLooper());
                h.postDelayed(clearRequestingRunnable, 2500L);
                updateEmptyState();
            } else {
                // Index 0 redraws all pages and allows new requests at once. Without a pager or
                // min date, EvaluationFragmentReloadEvent is posted.
                if (mCalendarPagerAdapter != null && mMinDate != null) {
                    mCalendarPagerAdapter.refreshAll();
                    mRequestingMore = false;
                } else {
                    Application.getInstance().getRepository().post(new EvaluationFragmentReloadEvent());
                }
            }
        }
    }

}
