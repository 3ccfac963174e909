/*
 * Hosts the evaluation screens and switches between a pager fragment in portrait and a table
 * fragment in landscape, with a detail fragment opened from the table. Only one of these fragments
 * sits in the container at a time, and activeFragmentTag records which one. startDate and
 * pendingDate carry the shown date across swaps, so the new fragment receives it as a start_date
 * argument. Event-bus results drive syncing: missing period bounds or a stale last sync make
 * onCreate show a blocking progress dialog and request day data. The loaded, empty and error
 * events then update the stored bounds, clear the sync flag, and either restart the activity or
 * post a slot index and clean up.
 */
package com.prirorio.esysta.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.receiver.LocaleReceiver;
import com.google.android.material.appbar.AppBarLayout;

import app.dialog.OptionsDialog;
import app.events.BackClickedEvent;
import app.events.EvaluationFragmentReloadEvent;
import app.events.EvaluationHolder;
import app.events.Flag;
import app.events.MoreEntriesLoadedEvent;
import app.events.NoMoreEntriesEvent;
import app.events.SlotIndex;
import app.helper.DataSyncHelper;
import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.DialogHelper;
import app.log.Logger;
import app.onboarding.EvaluationDetailsFragment;
import app.onboarding.EvaluationPagerFragment;
import app.onboarding.EvaluationTableFragment;
import app.sync.SyncRequests;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EvaluationActivity extends NavigationActivity {

    private static final String LOG_TAG = EvaluationActivity.class.getSimpleName() + ".TLE";

    /**
     * Last orientation passed to applyOrientation; onConfigurationChanged compares against it, so
     * a repeated orientation does not rebuild the fragment.
     */
    private int orientation;
    /**
     * Tag of the fragment currently in the container, or null when none has been added; it picks
     * the branch each show method takes and is saved across recreation.
     */
    private String activeFragmentTag;
    /**
     * Date handed to the next fragment as start_date; 0 means no date, and replaceFragment then
     * leaves the argument out.
     */
    private long startDate;
    /**
     * Date of the evaluation opened in detail; when detail is left for the pager it becomes
     * startDate, so the pager opens on that evaluation's day.
     */
    private long pendingDate;
    private AppBarLayout appBar;
    private Evaluation evaluation;
    /**
     * Set when a sync must end in a full reload; onMoreEntriesLoaded uses it to choose between
     * reloading and refreshing, and onResume uses it to avoid a second resync.
     */
    private boolean reloadPending = false;

    @Override
    protected int getDefaultCheckedItemId() {
        return R.id.nav_evaluation;
    }

    /**
     * Puts a new pager in the container and takes its start date from the fragment it replaces:
     * the detail's pending date, the table's active date, or the unchanged startDate when the
     * pager itself is active. With an empty container it adds the pager with startDate reset to 0.
     */
    private void showTleFragment() {
        // The first app bar child is hidden while detail is shown, so every list-style view makes
        // it visible again.
        appBar.getChildAt(0).setVisibility(View.VISIBLE);
        EvaluationPagerFragment tle = new EvaluationPagerFragment();
        if (activeFragmentTag == null) {
            startDate = 0;
            addFragment(tle, EvaluationPagerFragment.TAG);
        } else {
            Fragment dummy;
            if (activeFragmentTag.equals(EvaluationDetailsFragment.TAG)) {
                startDate = pendingDate;
                dummy = getDetailFragment();
            } else if (activeFragmentTag.equals(EvaluationTableFragment.TAG)) {
                EvaluationTableFragment period = getPeriodFragment();
                startDate = period.getActiveDate();
                dummy = period;
            } else {
                dummy = getTleFragment();
            }
            replaceFragment(tle, dummy, EvaluationPagerFragment.TAG);
        }
    }

    /**
     * Reached only when no fragment is active yet, and it always writes start_date, even 0.
     * commitAllowingStateLoss avoids the exception commit() throws once state has been saved,
     * because this can run from bus callbacks.
     */
    private void addFragment(Fragment fragment, String tag) {
        pendingDate = 0L;
        Bundle extras = new Bundle();
        extras.putLong("start_date", startDate);
        fragment.setArguments(extras);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment, tag)
                .commitAllowingStateLoss();
        activeFragmentTag = tag;
        Logger.log(LOG_TAG, "add new fragment");
    }

    /**
     * Swaps the table for a detail fragment that carries the evaluation as a serialized argument,
     * or shows the table instead when none is found. pendingDate keeps the evaluation's date for a
     * later switch to the pager, and startDate keeps the table's active date for the return.
     */
    private void showEvaluationDetail(Evaluation evaluation) {
        final EvaluationTableFragment eval = getPeriodFragment();
        if (eval != null) {
            EvaluationDetailsFragment detail = new EvaluationDetailsFragment();
            pendingDate = evaluation.getDate();
            startDate = eval.getActiveDate();
            Bundle extras = new Bundle();
            extras.putSerializable("evaluation_record", evaluation);
            detail.setArguments(extras);
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(eval)
                    .add(R.id.fragment_container, detail, EvaluationDetailsFragment.TAG)
                    .commit();
            appBar.getChildAt(0).setVisibility(View.GONE);
            activeFragmentTag = EvaluationDetailsFragment.TAG;
        } else {
            showPeriodFragment();
        }
    }

    /**
     * Puts a new table in the container. Replacing the pager, it takes the pager's current millis,
     * or keeps startDate if the pager cannot be found. Replacing a table, it keeps that table's
     * active date; coming from detail, startDate is left as it is.
     */
    private void showPeriodFragment() {
        appBar.getChildAt(0).setVisibility(View.VISIBLE);
        EvaluationTableFragment period = new EvaluationTableFragment();
        if (activeFragmentTag == null) {
            addFragment(period, EvaluationTableFragment.TAG);
        } else {
            Fragment dummy;
            if (activeFragmentTag.equals(EvaluationDetailsFragment.TAG)) {
                dummy = getDetailFragment();
            } else if (activeFragmentTag.equals(EvaluationPagerFragment.TAG)) {
                EvaluationPagerFragment tle = getTleFragment();
                dummy = tle;
                startDate = tle == null ? startDate : tle.getCurrentMillis();
            } else {
                EvaluationTableFragment eval = getPeriodFragment();
                dummy = eval;
                startDate = eval.getActiveDate();
            }
            replaceFragment(period, dummy, EvaluationTableFragment.TAG);
        }
    }

    /**
     * Removes dummy and adds main in one transaction, passing startDate only when it is non-zero.
     * dummy must not be null, since onDestroy and getTag are called on it directly.
     */
    private void replaceFragment(Fragment main,
                                 Fragment dummy,
                                 String tag) {
        dummy.onDestroy();
        Bundle extras = new Bundle();
        if (startDate != 0L) {
            extras.putLong("start_date", startDate);
        }
        main.setArguments(extras);
        getSupportFragmentManager()
                .beginTransaction()
                .remove(dummy)
                .add(R.id.fragment_container, main, tag)
                .commit();
        activeFragmentTag = tag;
        Logger.log(LOG_TAG, "Replace fragment " + dummy.getTag() + " with " + activeFragmentTag);
    }

    /**
     * Landscape shows the table and portrait shows the pager; any other value only updates the
     * field and leaves the fragments as they are.
     */
    private void applyOrientation(int newOrientation) {
        orientation = newOrientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                showPeriodFragment();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                showTleFragment();
                break;
        }
    }

    /**
     * Replaces the detail with a fresh table that reuses the current startDate; with no detail
     * present, it only makes the app bar child visible again.
     */
    private void returnToList() {
        EvaluationDetailsFragment detail = getDetailFragment();
        EvaluationTableFragment period = new EvaluationTableFragment();
        if (detail != null) {
            replaceFragment(period, detail, EvaluationTableFragment.TAG);
        }
        appBar.getChildAt(0).setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses an OptionsDialog held by the active fragment's child fragment manager; nothing
     * happens when no fragment is active or its tag resolves to none.
     */
    private void dismissProgress() {
        if (activeFragmentTag != null && getSupportFragmentManager().findFragmentByTag(activeFragmentTag) != null) {
            DialogHelper.dismissDialog(getSupportFragmentManager().findFragmentByTag(activeFragmentTag).getChildFragmentManager(), OptionsDialog.TAG);
        }
    }

    private EvaluationPagerFragment getTleFragment() {
        return (EvaluationPagerFragment)getSupportFragmentManager().findFragmentByTag(EvaluationPagerFragment.TAG);
    }

    private EvaluationTableFragment getPeriodFragment() {
        return (EvaluationTableFragment)getSupportFragmentManager().findFragmentByTag(EvaluationTableFragment.TAG);
    }

    private EvaluationDetailsFragment getDetailFragment() {
        return (EvaluationDetailsFragment)getSupportFragmentManager().findFragmentByTag(EvaluationDetailsFragment.TAG);
    }

    private boolean hasDetailFragment() {
        return getDetailFragment() != null;
    }

    /**
     * With no recorded tag it follows the current screen orientation; otherwise it shows the
     * recorded fragment type again.
     */
    private void restoreFragment() {
        if (activeFragmentTag == null) {
            applyOrientation(getResources().getConfiguration().orientation);
        } else if (activeFragmentTag.equals(EvaluationTableFragment.TAG)) {
            showPeriodFragment();
        } else if (activeFragmentTag.equals(EvaluationDetailsFragment.TAG)) {
            showEvaluationDetail(evaluation);
        } else {
            showTleFragment();
        }
    }

    /**
     * Clears the fragment tag and both dates, so the next show adds a fragment instead of
     * replacing one.
     */
    private void resetState() {
        activeFragmentTag = null;
        startDate = 0L;
        pendingDate = 0L;
    }

    /**
     * Clears the stored evaluation periods and requests current and day evaluations behind a
     * progress dialog. reloadPending is set before the day request, so onMoreEntriesLoaded reloads
     * the activity when the data arrives.
     */
    private void resyncTle() {
        Logger.log(LOG_TAG, "TLE Sync reset");
        AppPreferences.clearEvaluationPeriods(this);
        SyncRequests.requestCurrentEvaluation(EvaluationActivity.this);
        reloadPending = true;
        showProgressDialog(getSupportFragmentManager());
        SyncRequests.requestDaysEvaluation(EvaluationActivity.this);
    }

    /**
     * Shows a non-cancelable, indeterminate loading dialog configured through its arguments; any
     * exception from showing it is caught and ignored.
     */
    public static void showProgressDialog(FragmentManager fm) {
        OptionsDialog dialog = new OptionsDialog();
        Bundle extras = new Bundle();
        extras.putInt("view_id", R.layout.dialog_progress);
        extras.putBoolean("indeterminate", true);
        extras.putInt("message_id", R.string.loading_data);
        dialog.setArguments(extras);
        dialog.setCancelable(false);
        try {
            DialogHelper.showDialog(fm, dialog, OptionsDialog.TAG);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void cleanUp() {
        dismissProgress();
        DataSyncHelper.release(this);
    }

    /**
     * Restarts this activity with FLAG_ACTIVITY_CLEAR_TOP and passes passdate as the active_date
     * extra. onCreate reads that extra as startDate when there is no saved state, and finish()
     * closes this instance.
     */
    public void reloadActivity(long passdate) {
        reloadPending = false;
        cleanUp();
        AppPreferences.setEvalInSync(getApplicationContext(), false);
        Logger.log(LOG_TAG, "TLE Evaluation activity reload request");
        Intent i = new Intent(getApplicationContext(), EvaluationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("com.prirorio.esysta.active_date", passdate);
        startActivity(i);
        finish();
    }

    /**
     * Handles a failed sync. With no stored period max and no fragment shown, it records the
     * current language as the device locale and builds the first fragment. Otherwise it shows a
     * connection or general error, chosen by the flag, posts slot index 2 and cleans up.
     */
    @Subscribe
    public void onApiErrorEvent(Flag error) {
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
        dismissProgress();
        reloadPending = false;
        if (AppPreferences.getEvalPeriodMax(EvaluationActivity.this) == null && activeFragmentTag == null) {
            AppPreferences.setDeviceLocale(EvaluationActivity.this, Locale.getDefault().getLanguage());
            DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
            restoreFragment();
            AppPreferences.setEvalInSync(EvaluationActivity.this, false);
        } else {
            showMessage(error.isEnabled() ? R.string.no_data_connection : R.string.error_general, 0);
            AppPreferences.setEvalInSync(EvaluationActivity.this, false);
            Application.getInstance().getRepository().post(new SlotIndex(2));
            cleanUp();
        }
    }

    @Subscribe
    public void onBackClicked(BackClickedEvent event) { returnToList(); }

    /**
     * Back closes the drawer first, then leaves detail for the table, and only after that falls
     * through to the default behavior.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (hasDetailFragment()) {
            returnToList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs for configuration changes the activity handles itself, so the fragments are swapped in
     * place rather than rebuilt by recreation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation != orientation) {
            applyOrientation(newConfig.orientation);
            Logger.log(LOG_TAG, "TLE orientation change");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers on the bus before any sync request, so the result events reach this instance.
        Application.getInstance().getRepository().register(this);
        setContentView(R.layout.activity_evaluation);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        appBar = findViewById(R.id.app_bar);

        // The sync flag is cleared on every create.
        AppPreferences.setEvalInSync(getApplicationContext(), false);
        // With saved state it only reads back the tag and date and shows no fragment itself.
        if (savedInstanceState != null) {
            activeFragmentTag = savedInstanceState.getString("com.prirorio.esysta.active_fragment");
            startDate = savedInstanceState.getLong("com.prirorio.esysta.active_date");
        } else  {
            startDate = getIntent().hasExtra("com.prirorio.esysta.active_date") ? getIntent().getExtras().getLong("com.prirorio.esysta.active_date") : 0L;
            Long periodMax = AppPreferences.getEvalPeriodMax(this);
            Long lastSync = AppPreferences.getEvaluationLastSync(this);

            // Missing bounds, or a last sync before today's start, trigger a day request and an
            // early return with no fragment. For example, a last sync yesterday at 23:00 is below
            // today's 00:00 and resyncs. The result handlers then reload the activity or, on
            // error, build the view.
            if (periodMax == null
                    || lastSync < DateFormatter.startOfDay(System.currentTimeMillis())) {
                Logger.log(LOG_TAG,  "Reload request on create");
                AppPreferences.setEvalInSync(this, false);
                reloadPending = true;
                showProgressDialog(getSupportFragmentManager());
                SyncRequests.requestDaysEvaluation(this);
                return;
            }

            // A changed language triggers a full resync; otherwise the recorded or
            // orientation-based fragment is shown.
            if (LocaleReceiver.isLanguageChanged(this)) {
                resyncTle();
            } else {
                restoreFragment();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.getInstance().getRepository().unregister(this);
    }

    @Subscribe
    public void onEvalDetailClick(EvaluationHolder holder) {
        // Kept so restoreFragment can reopen this evaluation's detail.
        this.evaluation = holder.getEvaluation();
        showEvaluationDetail(holder.getEvaluation());
    }

    @Subscribe
    public void onEvaluationFragmentReloadEvent(EvaluationFragmentReloadEvent event) {
        Logger.log(LOG_TAG, "TLE Fragment reload request");
        // A fragment-requested reload drops the current date, so the activity restarts with no
        // active date.
        startDate = 0L;
        reloadActivity(0L);
    }

    /**
     * Updates the stored evaluation window after a sync, always stamping the last sync with the
     * start of today. With no stored max, the event's day becomes the max, today becomes the min,
     * and the activity reloads. Otherwise a timestamp beyond the max raises the max, and any other
     * timestamp moves the min back by getDays days; a min on the 10th with 7 days becomes the 3rd.
     */
    @Subscribe
    public void onMoreEntriesLoaded(MoreEntriesLoadedEvent event) {
        GregorianCalendar cal = DateFormatter.toCalendar(System.currentTimeMillis());
        Long periodMax = AppPreferences.getEvalPeriodMax(this);
        long eventPeriodMax = DateFormatter.startOfDay(event.getTimestamp());
        long eventLastSync = DateFormatter.startOfDay(System.currentTimeMillis());
        AppPreferences.setEvaluationLastSync(this, eventLastSync);

        if (periodMax == null) {
            AppPreferences.setEvalPeriodMax(this, eventPeriodMax);
            AppPreferences.setEvalPeriodMin(this, eventLastSync);
            AppPreferences.setEvalInSync(this, false);
            Logger.log(LOG_TAG, "TLE More entries loaded"
                    + " periodMin = " + DateFormatter.format(cal.getTimeInMillis())
                    + " periodMax = " + DateFormatter.format(event.getTimestamp()));

            if (LocaleReceiver.isLanguageChanged(this)) {
                AppPreferences.setDeviceLocale(this, Locale.getDefault().getLanguage());
            }

            reloadActivity(0L);

        } else {
            if (periodMax < event.getTimestamp()) {
                AppPreferences.setEvalPeriodMax(this, event.getTimestamp());
                Logger.log(LOG_TAG, "TLE more entries from time progress periodMax = " + event.getTimestamp());
            } else {
                cal.setTimeInMillis(AppPreferences.getEvalPeriodMin(this));
                cal.add(Calendar.DATE, -event.getDays());
                AppPreferences.setEvalPeriodMin(this, cal.getTimeInMillis());
                Logger.log(LOG_TAG,
                        "TLE More entries from past scroll periodMin = "
                                + DateFormatter.format(cal.getTimeInMillis()));
            }
            AppPreferences.setEvalInSync(this, false);

            // A sync started from onCreate or resyncTle ends in a reload with state reset;
            // otherwise slot index 0 is posted and progress is dismissed.
            if (reloadPending) {
                reloadPending = false;
                resetState();
                reloadActivity(0L);
            } else {
                Application.getInstance().getRepository().post(new SlotIndex(0));
                cleanUp();
            }
        }
    }

    @Subscribe
    public void onNoMoreEntriesLoaded(NoMoreEntriesEvent event) {
        AppPreferences.setEvalInSync(this, false);
        Application.getInstance().getRepository().post(new SlotIndex(1));
        cleanUp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any progress dialog on the active fragment is dismissed on every pause; the exit
        // animation mirrors the entry one set in onCreate.
        dismissProgress();
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up a language change made while the screen was away, unless a reload is already
        // pending.
        if (LocaleReceiver.isLanguageChanged(EvaluationActivity.this)
                && !reloadPending) {
            resyncTle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tag and date are saved only once a fragment is active, so recreation during the first
        // sync restores a null tag and a startDate of 0.
        if (activeFragmentTag != null) {
            outState.putString("com.prirorio.esysta.active_fragment", activeFragmentTag);
            outState.putLong("com.prirorio.esysta.active_date", startDate);
        }
    }
}
