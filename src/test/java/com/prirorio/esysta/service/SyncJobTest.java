package com.prirorio.esysta.service;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static com.prirorio.esysta.PortalTestSupport.portal;
import static com.prirorio.esysta.PortalTestSupport.postGlucose;
import static com.prirorio.esysta.PortalTestSupport.rest;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static com.prirorio.esysta.PortalTestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.ui.DiaryActivity;
import com.prirorio.esysta.ui.InputActivity;
import com.prirorio.esysta.ui.OnboardingWizardActivity;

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

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.log.AppPreferences;
import app.sync.SyncRequests;

/**
 * The sync service against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class SyncJobTest {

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
     * The wizard's end pulls the app settings, in which the user's other phone chose mmol/L,
     * together with the first refresh. Another phone adds, edits and deletes an entry; the
     * diary's pull-to-refresh merges all three.
     */
    @Test
    public void theWizardsEndSetsTheUnitAndTheRefreshMergesTheChangedDiary() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("refresh@example.org", "Secret-123", "");
        String bearer = "Bearer " + oauth.get("access_token").getAsString();
        call("POST", "/api/v2/app/settings/", bearer, "{\"mobile_selected_unit\":\"mmol/l\",\"auto_sync_data\":false}");
        long hour = 3600_000L;
        long start = System.currentTimeMillis() - 30 * hour;
        String kept = postGlucose(oauth, start, 100);
        String edited = postGlucose(oauth, start + hour, 130);
        String deleted = postGlucose(oauth, start + 2 * hour, 160);
        PortalTestSupport.storeSignedIn(app, oauth);

        ActivityController<OnboardingWizardActivity> wizard = Robolectric.buildActivity(OnboardingWizardActivity.class).setup();
        wizard.get().findViewById(R.id.btn_skip).performClick();
        wizard.pause();
        runQueuedWork();
        await(() -> rows(app).size() == 3 ? true : null);
        PortalTestSupport.settle(); // the settings come in their own answer
        assertEquals(Profile.GlucoseUnit.MMOLL, AppPreferences.getGlucoseUnit(app));

        ActivityController<DiaryActivity> diary = Robolectric.buildActivity(DiaryActivity.class).setup();
        assertTrue(visibleTexts(diary.get().getWindow().getDecorView()).containsAll(List.of("5.5", "7.2", "8.9", "mmol/L")));

        String added = postGlucose(oauth, start + 3 * hour, 90);
        call("PUT", "/api/v2/data/glucose/" + edited, bearer, "{\"uuid\":\"-\",\"event_datetime\":" + (start + hour) / 1000
                + ",\"value_mgdl\":140,\"mark\":\"unmarked\",\"measurement_status\":\"valid\",\"temperature_status\":\"none\"}");
        call("DELETE", "/api/v2/data/glucose/" + deleted, bearer, null);
        diary.get().onRefresh();
        runQueuedWork();
        // the timeline, in mmol/L: 90, 140 and 100 mg/dL, no longer 160
        await(() -> {
            List<String> texts = visibleTexts(diary.get().getWindow().getDecorView());
            return texts.containsAll(List.of("5", "7.8", "5.5")) && !texts.contains("8.9") ? true : null;
        });
        assertEquals(Map.of(kept, 100, edited, 140, added, 90), rows(app));
    }

    /**
     * Offline, the diary's refresh fails, which queues WorkManager's sync; a glucose value saved
     * then waits, and the worker sends it once the portal is back.
     */
    @Test
    public void offlineTheEntryWaitsAndTheWorkerSendsItOnceThePortalIsBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("offline@example.org", "Secret-123", "");
        PortalTestSupport.storeSignedIn(app, oauth);
        int port = URI.create(portal.baseUrl()).getPort();
        portal.stop();

        ActivityController<DiaryActivity> diary = Robolectric.buildActivity(DiaryActivity.class).setup();
        runQueuedWork();
        String offline = app.getString(R.string.no_data_connection);
        await(() -> visibleTexts(diary.get().getWindow().getDecorView()).contains(offline) ? true : null);

        saveGlucose(app, "123");
        runQueuedWork();
        await(() -> "RETRY".equals(transferState(app)) ? true : null);

        portal.start(port);
        PortalTestSupport.runUniqueWork(app, WorkerService.TAG);
        // JobScheduler goes on running what the answers queue (another upload round after a reset)
        await(() -> {
            runQueuedWork();
            return "COMPLETE".equals(transferState(app)) ? true : null;
        });
        JsonArray onPortal = rest("/data/diary/list?from=0", oauth).getAsJsonObject().getAsJsonArray("bloodglucose");
        assertEquals(1, onPortal.size());
        assertEquals(123, onPortal.get(0).getAsJsonObject().get("value_mgdl").getAsInt());
    }

    /**
     * Upload and refresh offline: a refresh that answers while an upload is in flight puts the row back to
     * PENDING, so it is sent again and the portal answers 200 (held already); the row is kept,
     * not deleted as a duplicate of itself.
     */
    @Test
    public void anUploadThePortalAlreadyHoldsKeepsItsRow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PortalTestSupport.storeSignedIn(app, PortalTestSupport.fullAccess("twice@example.org", "Secret-123", ""));
        saveGlucose(app, "123");
        runQueuedWork();
        await(() -> "COMPLETE".equals(transferState(app)) ? true : null);
        ContentValues pending = new ContentValues();
        pending.put("transfer_state", "PENDING");
        app.getContentResolver().update(ItemsContract.CONTENT_URI, pending, null, null);

        SyncRequests.performSync(app);
        runQueuedWork();
        await(() -> "COMPLETE".equals(transferState(app)) ? true : null);
    }

    /** A glucose value in mg/dL saved on the input screen, which then closes. */
    private static void saveGlucose(Context app, String mgdl) {
        ActivityController<InputActivity> input = Robolectric.buildActivity(InputActivity.class,
                new Intent("com.prirorio.esysta.action.GLUCOSE").setClass(app, InputActivity.class)).setup();
        ((EditText) input.get().findViewById(R.id.value)).setText(mgdl);
        shadowOf(input.get()).clickMenuItem(R.id.menu_save);
        input.pause().stop().destroy();
    }

    /** The transfer state of the only items row. */
    private static String transferState(Context ctx) {
        try (Cursor c = ctx.getContentResolver().query(ItemsContract.CONTENT_URI, new String[]{"transfer_state"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The local glucose rows: cloud id to mg/dL. */
    private static Map<String, Integer> rows(Context ctx) {
        Map<String, Integer> rows = new TreeMap<>();
        try (Cursor c = ctx.getContentResolver().query(ItemsContract.CONTENT_URI,
                new String[]{"cloud_id", "glucose_value_mgdl"}, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(0), c.getInt(1));
            }
        }
        return rows;
    }
}
