/*
 * Drives one glucose entry end to end. A signed-in account is stored, and InputActivity saves 123
 * mg/dL, which must close the screen and schedule SyncService. SyncService.onHandleWork then runs
 * the PERFORM_SYNC intent directly. The items row is read through the content provider before and
 * after the sync. The portal's own diary list is fetched with the account's bearer token, so both
 * sides must agree on cloud id, uuid and values. PortalTestSupport starts the portal once per
 * class, settles it after each test and stops it at the end.
 */
package com.prirorio.esysta.service;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.ui.InputActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sync.SyncRequests;

/**
 * A signed-in user saves a glucose value on the input screen; the PERFORM_SYNC job
 * uploads it to the portal stand-in and the local row gets its cloud id and COMPLETE state.
 */
@RunWith(RobolectricTestRunner.class)
public class DiarySyncJobTest {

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

    @Test
    public void savedGlucoseEntryIsUploadedByTheSyncJob() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The third argument is a JSON fragment added to the account, here giving it the mg/dl
        // glucose unit to match the value typed below.
        JsonObject oauth = PortalTestSupport.fullAccess("anna@example.org", "Secret123!", ",\"glucose_unit\":\"mg/dl\"");
        PortalTestSupport.storeSignedIn(ctx, oauth);

        // The glucose input screen, value typed in mg/dL, menu "save".
        Activity input = Robolectric.buildActivity(InputActivity.class,
                new Intent("com.prirorio.esysta.action.GLUCOSE").setClass(ctx, InputActivity.class)).setup().get();
        ((EditText) input.findViewById(R.id.value)).setText("123");
        shadowOf(input).clickMenuItem(R.id.menu_save);
        assertTrue(input.isFinishing());
        assertEquals(1, shadowOf(input).getResultCode());
        JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Saving must leave a pending JobScheduler job with id 100 whose service is SyncService;
        // the upload is only scheduled at this point, not yet run.
        assertEquals(SyncService.class.getName(), jobs.getPendingJob(100).getService().getClassName());
        String[] row = row(ctx);
        assertEquals("POST", row[0]);
        assertEquals("PENDING", row[1]);

        // The job JobIntentService would run for SyncRequests.performSync.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        service.onHandleWork(SyncRequests.buildIntent(ctx, "com.prirorio.esysta.action.PERFORM_SYNC", null));
        // await keeps polling the lambda and runs the main looper until it returns non-null, so
        // the request's callback gets to update the row; r is handed back only once its state
        // reads COMPLETE.
        row = await(() -> { String[] r = row(ctx); return "COMPLETE".equals(r[1]) ? r : null; });
        assertEquals("COMPLETE", row[1]);
        assertNotNull(row[2]);

        // The portal's diary list, read with the same bearer token, must hold exactly the one
        // uploaded bloodglucose entry.
        JsonArray onPortal = call("GET", "/api/v2/data/diary/list?from=0", "Bearer " + oauth.get("access_token").getAsString(),
                null).getAsJsonObject().getAsJsonArray("bloodglucose");
        assertEquals(1, onPortal.size());
        JsonObject item = onPortal.get(0).getAsJsonObject();
        assertEquals(row[2], item.get("cloud_id").getAsString());
        assertEquals(row[3], item.get("uuid").getAsString());
        assertEquals(123, item.get("value_mgdl").getAsInt());
        // The portal also reports mmol/L: 123 / 18 is about 6.83, which lies within the 0.05
        // tolerance of 6.8.
        assertEquals(6.8, item.get("value_mmoll").getAsDouble(), 0.05);
    }

    /** rest_method, transfer_state, cloud_id, uuid of the only items row. */
    private static String[] row(Context ctx) {
        // Columns come back in a fixed order, so callers index the result as rest_method 0,
        // transfer_state 1, cloud_id 2, uuid 3; asserting a single row makes every caller fail at
        // once if the save lost or duplicated the entry.
        try (Cursor c = ctx.getContentResolver().query(ItemsContract.CONTENT_URI,
                new String[]{"rest_method", "transfer_state", "cloud_id", "uuid"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }
}
