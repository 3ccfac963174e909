package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.portal;
import static com.prirorio.esysta.PortalTestSupport.postGlucose;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static com.prirorio.esysta.PortalTestSupport.visibleTexts;
import static com.prirorio.esysta.PortalTestSupport.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.EvaluationsContract;
import com.prirorio.esysta.data.EsystaContract.ExpectedHba1cContract;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.dialog.ExpectedHba1cDialog;
import app.log.AppPreferences;
import app.onboarding.EvaluationPagerFragment;
import app.onboarding.EvaluationTableFragment;
import adapters.EvaluationTableAdapter;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Behind the voucher gate: a signed-in user with three readings yesterday (100,
 * 130 and 160 mg/dL; limits 70-140) opens the assistant hub's tiles and reads what the portal
 * stand-in computed from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class AssistantJobTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalTestSupport.startPortal();
    }

    @After
    public void settle() throws Exception {
        PortalTestSupport.settle();
    }

    @AfterClass
    public static void stopPortal() {
        PortalTestSupport.stopPortal();
    }

    /**
     * The hub of a signed-in user whose readings of yesterday are at the portal, after the app
     * opened on the Dashboard, whose refresh loads the diary, the score and the expected HbA1c.
     */
    private static AssistantActivity hub(String email) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess(email, "Secret-123", "");
        long yesterday = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        postGlucose(oauth, yesterday + 8 * 3600_000L, 100);
        postGlucose(oauth, yesterday + 12 * 3600_000L, 130);
        postGlucose(oauth, yesterday + 20 * 3600_000L, 160);
        PortalTestSupport.storeSignedIn(app, oauth);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        runQueuedWork();
        await(() -> AppPreferences.getPeriodMin(app));
        return Robolectric.buildActivity(AssistantActivity.class).setup().get();
    }

    /** Runs the screen's requests; loaded, it starts itself again and finishes: the screen it started. */
    private static ActivityController<EvaluationActivity> reloaded(ActivityController<EvaluationActivity> loading) throws Exception {
        runQueuedWork();
        Intent reload = await(() -> shadowOf(loading.get()).getNextStartedActivity());
        assertTrue(loading.get().isFinishing());
        PortalTestSupport.settle(); // its other answers come to it, not to the screen it started
        loading.pause().stop().destroy();
        return Robolectric.buildActivity(EvaluationActivity.class, reload).setup();
    }

    /**
     * The evaluation tile loads the last 30 days; the screen opens on the newest rated day with its details, and turned,
     * shows the table of the stored days, whose end asks for the 30 days before them; turned again before any diary refresh too.
     */
    @Test
    public void theEvaluationShowsTheNewestRatedDayAsThePortalRatesIt() throws Exception {
        AssistantActivity hub = hub("evaluation@example.org");
        hub.findViewById(R.id.evaluation).performClick();
        ActivityController<EvaluationActivity> screen = reloaded(Robolectric.buildActivity(EvaluationActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup());
        List<String> texts = visibleTexts(screen.get().getWindow().getDecorView());
        assertTrue(texts.contains("2 of 3 readings (67 %) inside 70-140 mg/dL."));
        assertTrue(texts.contains("Hyperglycaemia"));
        runQueuedWork();
        await(() -> AppPreferences.isEvalInSync(screen.get()) ? null : true);

        // turned to landscape, the same screen shows the table
        Configuration landscape = new Configuration(screen.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(landscape);
        assertNotNull(await(() -> screen.get().getSupportFragmentManager().findFragmentByTag(EvaluationTableFragment.TAG)));
        RecyclerView table = screen.get().findViewById(R.id.tle_recycler);
        await(() -> table.getAdapter() != null && table.getChildCount() > 0 ? true : null);
        // the stored evaluations' days, newest first; scrolled to the end, it asks for the 30 days before them
        EvaluationTableAdapter adapter = (EvaluationTableAdapter) table.getAdapter();
        List<String> days = new ArrayList<>();
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) days.add(String.valueOf(adapter.getEvaluation(i).getDate()));
        assertEquals(rows(EvaluationsContract.CONTENT_URI, "date").stream().sorted().toList(), days);
        table.smoothScrollToPosition(adapter.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(LocalDate.now().minusDays(30) + "-30", work("REQUEST_DAYS_EVALUATION").getStringExtra("com.prirorio.esysta.extra.TIMESTAMP"));
        runQueuedWork();
        await(() -> rows(EvaluationsContract.CONTENT_URI, "date").size() == 60 ? true : null);

        // turned again before any diary refresh (no diary period stored): the table loads as before
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        screen.configurationChange(portrait);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceManager.getDefaultSharedPreferences(screen.get()).edit().remove("pref_period_min").commit();
        screen.configurationChange(landscape);
        RecyclerView again = await(() -> screen.get().findViewById(R.id.tle_recycler));
        runQueuedWork();
        await(() -> again.getAdapter() != null && again.getChildCount() > 0 ? true : null);
    }

    /**
     * Offline, the first load of the evaluations fails while the screen is stopped (its state
     * saved); the screen does not crash and shows the pager once it is back.
     */
    @Test
    public void theFirstLoadFailingWhileTheScreenIsStoppedShowsThePager() throws Exception {
        PortalTestSupport.storeSignedIn(RuntimeEnvironment.getApplication(),
                PortalTestSupport.fullAccess("stopped@example.org", "Secret-123", ""));
        ActivityController<EvaluationActivity> screen = Robolectric.buildActivity(EvaluationActivity.class).setup();
        screen.pause().saveInstanceState(new Bundle()).stop();
        int port = URI.create(portal.baseUrl()).getPort();
        portal.stop();
        try {
            runQueuedWork();
            assertNotNull(await(() -> screen.get().getSupportFragmentManager().findFragmentByTag(EvaluationPagerFragment.TAG)));
        } finally {
            portal.start(port);
        }
    }

    /** The score tile shows the week's score and advice, the HbA1c tile the estimate from the readings' mean. */
    @Test
    public void theScoreAndTheExpectedHba1cAreWhatThePortalComputed() throws Exception {
        AssistantActivity hub = hub("empowerment@example.org");
        hub.findViewById(R.id.empowerment).performClick();
        Activity score = Robolectric.buildActivity(EmpowermentActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        // 1 day of 7 with readings, 2 of 3 inside the limits: round(100 x 1/7 x 2/3) = 10 points
        List<String> texts = await(() -> {
            List<String> t = visibleTexts(score.getWindow().getDecorView());
            return t.contains("Your score rose") ? t : null;
        });
        assertTrue(texts.contains("From 0 to 10 points."));
        assertTrue(texts.contains("Measure every day"));

        // mean 130 mg/dL: (130 + 46.7) / 28.7 = 6.2
        hub.findViewById(R.id.expectedhba1c).performClick();
        DialogFragment hba1c = await(() -> (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag(ExpectedHba1cDialog.TAG));
        assertEquals("6.2", ((TextView) hba1c.getDialog().findViewById(R.id.value)).getText().toString());

        // dismissed, the dialog stays closed when a newer estimate is stored
        ((AlertDialog) hba1c.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ContentValues estimate = new ContentValues();
        estimate.put("timestamp", System.currentTimeMillis());
        estimate.put("calculation_timestamp", System.currentTimeMillis());
        estimate.put("expected_hba1c_value", "6.4");
        hub.getContentResolver().insert(ExpectedHba1cContract.CONTENT_URI, estimate);
        // a second for a loader still watching the table to load it again
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(hub.getSupportFragmentManager().findFragmentByTag(ExpectedHba1cDialog.TAG));
    }

    /** The phone's language changes to German; the evaluation screen loads the evaluations again, in German. */
    @Test
    public void aNewLanguageReloadsTheEvaluationsInIt() throws Exception {
        AssistantActivity hub = hub("language@example.org");
        hub.findViewById(R.id.evaluation).performClick();
        ActivityController<EvaluationActivity> screen = reloaded(Robolectric.buildActivity(EvaluationActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup());
        assertTrue(visibleTexts(screen.get().getWindow().getDecorView()).contains("2 of 3 readings (67 %) inside 70-140 mg/dL."));

        // the system's part: the new locale and the configuration change that recreates the screen
        RuntimeEnvironment.setQualifiers("de");
        Locale.setDefault(Locale.GERMAN);
        screen.configurationChange();
        // the recreated screen sees the new language and starts itself again; that one loads anew
        Intent restart = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop().destroy();
        ActivityController<EvaluationActivity> german = reloaded(Robolectric.buildActivity(EvaluationActivity.class, restart).setup());
        assertTrue(visibleTexts(german.get().getWindow().getDecorView()).contains("2 von 3 Werten (67 %) zwischen 70 und 140 mg/dL."));
    }
}
