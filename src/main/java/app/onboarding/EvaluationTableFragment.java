/*
 * Shows evaluations in a horizontal, reversed, snapping table and loads them in day ranges that
 * step backward from mCalendar. requestEvaluations picks the range size. When the stored period
 * minimum reaches back to the start of that range, it starts loader 0. Otherwise it shows a
 * progress dialog, loads what it can and asks SyncRequests for more days. onLoadFinished queries
 * the evaluations and their detail rows for the range, appends them to the shared list and moves
 * mCalendar back. Scrolling near the end requests the next range. requestingMore and the
 * DataSyncHelper lock keep requests from overlapping until updateContentVisibility or resetLoader
 * releases them.
 */
package app.onboarding;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.entity.EvaluationDetails;
import com.prirorio.esysta.receiver.LocaleReceiver;
import com.prirorio.esysta.ui.EvaluationActivity;
import com.prirorio.esysta.ui.helper.TableGridLayoutManager;

import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import adapters.EvaluationTableAdapter;
import app.events.CountHolder;
import app.events.EvaluationFragmentReloadEvent;
import app.events.EvaluationHolder;
import app.events.SlotIndex;
import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.EvaluationDao;
import app.log.Logger;
import app.sync.SyncRequests;
import app.helper.DataSyncHelper;

public class EvaluationTableFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = EvaluationTableFragment.class.getSimpleName() + ".TLE";

    /**
     * Upper end of the next range to load. It starts at the current time, moves back after each
     * load and returns to now in resetLoader.
     */
    private GregorianCalendar mCalendar = DateFormatter.toCalendar(System.currentTimeMillis());
    /**
     * Period minimum read from AppPreferences. Null means none is stored, and requestEvaluations
     * then falls back to the start of today.
     */
    private Long mPeriodMin;

    private RecyclerView recyclerView;
    private TextView noConnectionText;
    private TextView noEvaluationText;
    private LinearLayout evaluationTable;
    /**
     * The adapter receives this list both at construction and through setEvaluations. Loads only
     * append to it.
     */
    private final ArrayList<Evaluation> evaluations = new ArrayList<>();
    private final EvaluationEventHandler eventHandler = new EvaluationEventHandler();
    /**
     * Set by hasEarliestDate, where 0 means no date was found. setupRecyclerView uses it to pick
     * the first scroll position.
     */
    private long earliestDate = 0L;
    /**
     * Number of days in the range of the current loader. onLoadFinished uses it to rebuild that
     * range.
     */
    private int loadDays = 0;

    /**
     * Cleared after the first successful load, so the recycler view is set up only once.
     */
    private boolean initialLoad = true;
    /**
     * True while a range request is outstanding. Only unlockFragment and resetLoader clear it.
     */
    private boolean requestingMore = false;
    private boolean clickInProgress = false;
    private boolean paused = false;
    private boolean eventsRegistered = false;

    /**
     * 0 means no date is chosen. It is saved as "millis" in onSaveInstanceState and read from the "start_date"
     * argument in onCreate.
     */
    private long activeDate;

//region View handling

    private void attachScrollListener() {
        // Near the end of the list, a scroll is stopped and the view disabled, and the request is
        // marked pending. When scrolling goes idle, the pending request runs. Without one, idle
        // re-enables the view and releases the lock.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean scrollPending = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (scrollPending && !paused) {
                        scrollPending = false;
                        //request more
                        Logger.debug(TAG, "Request from scroll");
                        requestEvaluations();
                    } else {
                        EvaluationTableFragment.this.recyclerView.setEnabled(true);
                        DataSyncHelper.unlock(getActivity());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // While a request is outstanding, scroll callbacks are ignored, so neither
                // activeDate nor the end trigger is updated.
                if (requestingMore) {
                    Logger.debug(TAG, "Requesting more scroll dismissed");
                    return;
                }
                if (dx != 0) {
                    // Any horizontal movement takes the lock. It is released when scrolling goes
                    // idle with no request pending, or by unlockFragment.
                    DataSyncHelper.lock(getActivity());
                }

                TableGridLayoutManager layoutManager = (TableGridLayoutManager) recyclerView.getLayoutManager();
                EvaluationTableAdapter adapter = (EvaluationTableAdapter) recyclerView.getAdapter();
                // The first completely visible evaluation becomes activeDate. This is the date saved in
                // onSaveInstanceState.
                Evaluation firstEval = adapter.getEvaluation(layoutManager.findFirstCompletelyVisibleItemPosition());
                activeDate = firstEval.getDate();

                // With 30 evaluations, the request is marked once the last fully visible position
                // is 28 or higher. The isEnabled check keeps this from firing again after the view
                // has been disabled.
                if (layoutManager.findLastCompletelyVisibleItemPosition() >= evaluations.size() - 2 && EvaluationTableFragment.this.recyclerView.isEnabled() && !requestingMore) {
                    super.onScrolled(EvaluationTableFragment.this.recyclerView, dx, dy);
                    scrollPending = true;
                    EvaluationTableFragment.this.recyclerView.stopScroll();
                    EvaluationTableFragment.this.recyclerView.setEnabled(false);
                }
            }
        });
    }

    private void setupRecyclerView() {
        // The layout manager is a one-row horizontal grid, and reverse layout is switched on
        // below.
        TableGridLayoutManager layoutManager = new TableGridLayoutManager(getContext(), 1, TableGridLayoutManager.HORIZONTAL, false);
        EvaluationTableAdapter adapter = new EvaluationTableAdapter(getContext(), evaluations);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setReverseLayout(true);

        // With no chosen date, or a chosen date of today, the search runs from the front for the
        // day of earliestDate. Otherwise it runs from the back for the day of activeDate. If no
        // evaluation matches, the list keeps its default position.
        if (activeDate == 0 || DateFormatter.isSameDay(activeDate, Long.valueOf(System.currentTimeMillis()))) {
            for (int i = 0; i < evaluations.size(); i++) {
                if (DateFormatter.isSameDay(evaluations.get(i).getDate(), earliestDate)) {
                    Logger.debug(TAG, "Scroll to index = " + i);
                    layoutManager.scrollToPosition(i);
                    break;
                }
            }
        } else {
            for (int i = evaluations.size() - 1; i >= 0; i--) {
                if (DateFormatter.isSameDay(evaluations.get(i).getDate(), activeDate)) {
                    Logger.debug(TAG, "Scroll to index = " + i);
                    layoutManager.scrollToPosition(i);
                    break;
                }
            }
        }

        // The snap helper settles each fling on a single item.
        new LinearSnapHelper().attachToRecyclerView(recyclerView);
        attachScrollListener();
    }

    private void resetLoader() {
        Logger.debug(TAG, "Loader Destroyed");
        // LoaderManager.initLoader reuses an existing loader with the same id and ignores new
        // arguments. Destroying loader 0 makes the next loadRange create a loader with fresh
        // arguments.
        LoaderManager.getInstance(this).destroyLoader(0);
        mCalendar = DateFormatter.toCalendar(System.currentTimeMillis());
        requestingMore = false;
    }
//endregion View handling

//region Lifecycle

    @Override
    public void onPause() {
        super.onPause();
        // While paused, onLoadFinished drops its results, and neither requestEvaluations nor the
        // scroll trigger starts a request.
        paused = true;
        setEventsRegistered(false);
        Logger.debug(TAG, "On pause");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after a day change clears the chosen date and posts an EvaluationFragmentReloadEvent.
        if (AppPreferences.getEvaluationLastSync(getContext()) < DateFormatter.startOfDay(System.currentTimeMillis())) {
            activeDate = 0;
            Application.getInstance().getRepository().post(new EvaluationFragmentReloadEvent());
        }

        setEventsRegistered(true);
        // Resetting this flag lets detail clicks through again after the previous click locked
        // them.
        clickInProgress = false;
        Logger.debug(TAG, "On resume mCalendar = " + DateFormatter.formatDate(mCalendar.getTimeInMillis()));

        mPeriodMin = AppPreferences.getEvalPeriodMin(getContext());

        // After a language change, the loader is reset and the rest of the resume steps are
        // skipped.
        if (LocaleReceiver.isLanguageChanged(getContext())) {
            resetLoader();
            Logger.debug(TAG, "Language change table");
            return;
        }

        // With no stored period minimum and nothing outstanding, loading starts over from now.
        // paused is cleared first because requestEvaluations refuses to run while paused.
        if (mPeriodMin == null && !requestingMore) {
            Logger.debug(TAG, "period min null");
            LoaderManager.getInstance(this).destroyLoader(0);
            mCalendar = DateFormatter.toCalendar(System.currentTimeMillis());
            paused = false;
            requestEvaluations();
            return;
        }

        paused = false;
        // hasEarliestDate also refreshes earliestDate. A result of 0 switches to the no-evaluation
        // message.
        if (!hasEarliestDate()) {
            evaluationTable.setVisibility(View.GONE);
            noEvaluationText.setVisibility(View.VISIBLE);
        }

        updateContentVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("millis", activeDate);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs only while mCalendar is still on today's date, as it is before any load has
        // moved it back.
        if (DateFormatter.isSameDay(mCalendar.getTimeInMillis(), Long.valueOf(System.currentTimeMillis()))) {
            if (!hasEarliestDate()) {
                evaluationTable.setVisibility(View.GONE);
                noEvaluationText.setVisibility(View.VISIBLE);
            } else {
                requestEvaluations();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroying the loader and unregistering the handler keep events and load results from
        // reaching a fragment that is gone.
        resetLoader();
        setEventsRegistered(false);
    }

//endregion Lifecycle

//region Getter - setter

    public long getActiveDate() {
        return activeDate;
    }

//endregion Getter - setter

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (paused) {
            Logger.debug(TAG, "Paused when loader tries to sync*");
            return;
        }

        Context context = getContext();
        // loadDays and mCalendar together give the range that requestEvaluations asked for. The
        // loader's own cursor is not read here. With mCalendar at today noon and 30 days, the
        // range runs from noon 30 days earlier to today noon.
        int days = loadDays;
        long selectedMillis = mCalendar.getTimeInMillis();
        long daysAgoMillis = selectedMillis - days * 86400000L;
        Cursor evalCursor;

        ArrayList<Evaluation> newEvaluations = new ArrayList<>();

        evalCursor = EvaluationDao.queryEvaluations(context, daysAgoMillis, selectedMillis);
        // Tracking the smallest and largest evaluation id allows a single query to fetch all
        // detail rows by id range. With no rows, both stay 0.
        long minId = 0;
        long maxId = 0;

        if (evalCursor.moveToFirst()) {
            Evaluation newEvaluation = Evaluation.fromCursor(evalCursor);
            newEvaluations.add(newEvaluation);
            long id = newEvaluation.getId();
            maxId = id;
            minId = id;
        }
        while (evalCursor.moveToNext()) {
            Evaluation newEvaluation = Evaluation.fromCursor(evalCursor);
            newEvaluations.add(newEvaluation);
            long id = newEvaluation.getId();
            if (id > maxId) {
                maxId = id;
            }
            if (id < minId) {
                minId = id;
            }
        }

        evalCursor.close();
        evalCursor = EvaluationDao.queryEvaluationDetails(context, minId, maxId);
        readEvaluationDetails(evalCursor, newEvaluations, days);
        evalCursor.close();

        // paused is checked again after the queries. If it is set, the results are discarded, the
        // loader is reset and a reload event is posted instead.
        if (paused) {
            paused = false;
            resetLoader();
            Application.getInstance().getRepository().post(new EvaluationFragmentReloadEvent());
            return;
        }
        // New rows are appended before setupRecyclerView runs, so the first scroll search can see
        // them.
        evaluations.addAll(newEvaluations);
        if (initialLoad) {
            Logger.debug(TAG, "---init");
            setupRecyclerView();
            initialLoad = false;
        }
        // Moving mCalendar to the lower end makes the next range continue directly below this one.
        mCalendar.setTimeInMillis(daysAgoMillis);
        String date = DateFormatter.formatCalendar(mCalendar);
        Logger.debug(TAG, "Load finished mCalendar = " + date);

        updateContentVisibility();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any loader 0 left from an earlier instance is dropped, so the first request creates a
        // loader with fresh arguments.
        LoaderManager.getInstance(this).destroyLoader(0);
        setEventsRegistered(true);

        activeDate = getArguments().getLong("start_date", 0L);

        // A saved date overrides the start_date argument unless the language has changed.
        if (savedInstanceState != null && !LocaleReceiver.isLanguageChanged(getContext())) {
            Logger.debug(TAG, "Saved instance found");
            activeDate = savedInstanceState.getLong("millis");
        }
        Logger.debug(TAG, "--onCreate mCalendar = " + DateFormatter.formatCalendar(mCalendar) + " active date = " + DateFormatter.formatDate(activeDate));
    }

//region Methods

    public void setEventsRegistered(boolean mEventsRegistered) {
        // Only real state changes reach the repository, so repeated calls neither register the
        // handler twice nor unregister it when it is not registered.
        if (mEventsRegistered && !this.eventsRegistered) {
            this.eventsRegistered = true;
            Application.getInstance().getRepository().register(eventHandler);
        }

        if (!mEventsRegistered && this.eventsRegistered) {
            this.eventsRegistered = false;
            Application.getInstance().getRepository().unregister(eventHandler);
        }
    }

    // Details come in blocks of seven rows per evaluation
    private void readEvaluationDetails(Cursor evalDetailsCursor, ArrayList<Evaluation> evaluations, int days) {
        // The cursor is consumed in groups of up to seven rows. Each group is attached to the
        // evaluation, among the first days entries, whose id equals the group's first evaluation
        // id. When the index passes the list size, the exception ends that search. The outer loop
        // stops once moveToNext fails or the cursor sits on its last row.
        if (evalDetailsCursor.moveToFirst()) {
            boolean finished = false;
            while (!finished) {
                ArrayList<EvaluationDetails> newDetails = new ArrayList<>();
                for (int i = 0; i < 7; i++) {
                    newDetails.add(EvaluationDetails.fromCursor(evalDetailsCursor));
                    if (!evalDetailsCursor.moveToNext()) {
                        finished = true;
                        break;
                    }
                }
                for (int i = 0; i < days; i++) {
                    try {
                        long id = evaluations.get(i).getId();
                        if (id == newDetails.get(0).getEvaluationId()) {
                            evaluations.get(i).setDetails(newDetails);
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }

                if (evalDetailsCursor.isLast()) {
                    break;
                }
            }
        }
    }

    private boolean hasEarliestDate() {
        // The argument 3 is passed through to EvaluationDao as it stands.
        earliestDate = EvaluationDao.getEarliestDate(getContext(), 3);
        return earliestDate != 0;
    }

    private void loadRange(long todayMillis, int days) {
        Bundle bundle = EvaluationDao.createLoaderArgs(todayMillis, days);

        Logger.debug(TAG, "Data available requesting from " + DateFormatter.formatDate(todayMillis - days * 86400000L) + " to " + DateFormatter.formatDate(todayMillis));
        // loadDays is recorded before the loader starts, because onLoadFinished reads it to
        // rebuild the range.
        loadDays = days;
        LoaderManager.getInstance(this).initLoader(0, bundle, this);
    }

    private void requestEvaluations() {
        // Nothing happens while a request is outstanding, the user is signed out, evaluations are
        // in sync or the fragment is paused.
        if (requestingMore || !AppPreferences.isSignedIn(getContext()) || AppPreferences.isEvalInSync(getContext()) || paused) {
            Logger.debug(TAG, "mRequestingMore = " + requestingMore + " in sync = " + AppPreferences.isEvalInSync(getContext()));
            return;
        }
        requestingMore = true;

        // Taking the lock and setting requestingMore is undone by unlockFragment once
        // updateContentVisibility runs.
        DataSyncHelper.lock(getActivity());
        evaluationTable.setVisibility(View.VISIBLE);
        mPeriodMin = AppPreferences.getEvalPeriodMin(getContext());
        if (mPeriodMin == null) {
            mPeriodMin = DateFormatter.startOfDay(System.currentTimeMillis());
            Logger.debug(TAG, "Request more mPeriodMin = " + DateFormatter.formatDate(mPeriodMin) + " mCalendar = " + DateFormatter.formatCalendar(mCalendar));
        }

        int days = 30;
        if (activeDate > 0 && initialLoad) {
            // On the first load with a chosen date, the range covers the gap plus 15 days. A date
            // 40 days back gives 55 days, and 10 days back gives 25, which the max below raises to
            // 30. The division truncates partial days.
            days = (int) ((mCalendar.getTimeInMillis() - activeDate) / 86400000L) + 15;
        }
        days = Math.max(days, 30);

        long todaysMillis = mCalendar.getTimeInMillis();
        long daysAgoMillis = todaysMillis - days * 86400000L;
        long toMillis = daysAgoMillis;
        // When the range start falls on the same day as mPeriodMin, it is snapped to mPeriodMin,
        // so the comparison below holds and the range is loaded locally.
        if (DateFormatter.isSameDay(mPeriodMin, toMillis)) {
            toMillis = mPeriodMin;
        }

        // The range is loaded locally when mPeriodMin lies at or before its start. Otherwise the
        // sync branch runs.
        if (mPeriodMin <= toMillis) {
            loadRange(mCalendar.getTimeInMillis(), days);
        } else {
            EvaluationActivity.showProgressDialog(getChildFragmentManager());

            todaysMillis = DateFormatter.startOfDay(System.currentTimeMillis());
            Loader<Cursor> loader = LoaderManager.getInstance(this).getLoader(0);
            if (loader == null) {
                // With no loader yet, the range runs from the start of today back to mPeriodMin. A
                // period minimum 10 days before gives 10 days.
                loadRange(todaysMillis, (int) ((todaysMillis - mPeriodMin) / 86400000L));
            } else {
                loadDays = 30;
                todaysMillis = mCalendar.getTimeInMillis();

                // Whole days from mCalendar to mPeriodMin are counted, then widened until the
                // range start lies at or before mPeriodMin. A gap of 10.5 days truncates to 10,
                // and the loop raises it to 11. A count of zero or less loads nothing.
                int missingDays = (int) ((todaysMillis - mPeriodMin) / 86400000L);
                if (missingDays > 0) {
                    while (todaysMillis - missingDays * 86400000L > mPeriodMin) {
                        missingDays++;
                    }
                    loadDays = missingDays;
                    loadRange(todaysMillis, missingDays);
                }
            }

            Logger.debug(TAG, "Sync from " + DateFormatter.formatDate(mPeriodMin - (days * 86400000L)) + " to " + DateFormatter.formatDate(mPeriodMin));
            // The sync request takes the day form of mPeriodMin, then a dash, then the day count
            // computed above.
            String daysToSync = DateFormatter.toSyncDay(mPeriodMin) + "-" + days;

            SyncRequests.requestDaysEvaluationOn(getContext(), daysToSync);
        }
    }

    private void updateContentVisibility() {
        // While isEvalInSync is true, this returns early and leaves the views, the lock and
        // requestingMore as they are.
        if (AppPreferences.isEvalInSync(getContext())) {
            return;
        }

        View hideView;
        mPeriodMin = AppPreferences.getEvalPeriodMin(getContext());
        // With a stored period minimum, the table or the no-evaluation text is shown and the
        // no-connection text is hidden. Without one, the no-connection text is shown and the
        // no-evaluation text is hidden.
        if (mPeriodMin != null) {
            Logger.debug(TAG, "Show hide with content, period min = " + DateFormatter.formatDate(mPeriodMin));
            if (evaluations.size() > 0) {
                Logger.debug(TAG, "with content");
                final EvaluationTableAdapter adapter = (EvaluationTableAdapter) recyclerView.getAdapter();
                evaluationTable.setVisibility(View.VISIBLE);
                noEvaluationText.setVisibility(View.GONE);
                adapter.setEvaluations(evaluations);
                // The notification is posted so it runs on a later main-thread pass, not inside
                // the current load or scroll callback.
                recyclerView.post(adapter::notifyDataSetChanged);
                recyclerView.invalidate();
            } else {
                Logger.debug(TAG, "no content");
                evaluationTable.setVisibility(View.GONE);
                noEvaluationText.setVisibility(View.VISIBLE);
            }
            hideView = noConnectionText;
        } else {
            Logger.debug(TAG, "no connection");
            evaluationTable.setVisibility(View.GONE);
            noConnectionText.setVisibility(View.VISIBLE);
            hideView = noEvaluationText;
        }
        hideView.setVisibility(View.GONE);
        // Unlocking here clears requestingMore, which allows the next scroll-triggered request.
        unlockFragment();
    }

    private void unlockFragment() {
        Logger.debug(TAG, "unlock fragment");
        recyclerView.setEnabled(true);
        DataSyncHelper.unlock(getActivity());
        requestingMore = false;
    }

//endregion Methods

//region Views

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_evaluation_table, container, false);

        recyclerView = view.findViewById(R.id.tle_recycler);
        noConnectionText = view.findViewById(R.id.text_no_connection);
        evaluationTable = view.findViewById(R.id.evaluation_table);
        noEvaluationText = view.findViewById(R.id.text_no_evaluation);

        return view;
    }

//endregion Views

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (args != null) {
            // loadRange always passes a bundle. A call without arguments yields no loader.
            return EvaluationDao.createLoader(getContext(), args, 1);
        }
        return null;
    }

//region Event-Handling

    class EvaluationEventHandler {
        @com.squareup.otto.Subscribe
        public void onEvaluationsContentLoadedEvent(SlotIndex page) {
            // An index other than 0 refreshes the views. An index of 0 moves mCalendar to
            // mPeriodMin, so the next range starts there.
            loadDays = 30;
            if (page.getIndex() != 0) {
                updateContentVisibility();
            } else {
                mCalendar.setTimeInMillis(mPeriodMin);
            }
        }

        @com.squareup.otto.Subscribe
        public void onEvaluationDetailClickEvent(CountHolder detail) {
            // Once clickInProgress is set, later clicks are ignored until the next resume.
            if (clickInProgress) {
                return;
            }
            clickInProgress = true;

            // The count is used as a position in the evaluations list. An out-of-range position
            // posts nothing but still sets clickInProgress.
            int position = detail.getCount();
            if (evaluations.size() > position) {
                Application.getInstance().getRepository().post(new EvaluationHolder(evaluations.get(position)));
            }
        }
    }

//endregion Event-Handling

}
