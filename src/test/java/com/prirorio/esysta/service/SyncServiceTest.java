/*
 * Exercises SyncService.onHandleWork with no portal answering, by pointing the portal.endpoint
 * system property at a local address. The first test seeds five carbohydrate rows with mixed
 * methods, states and cloud ids. It reads back transfer_state to see which row each PERFORM_SYNC
 * round claims. The second test sends a carbohydrate unit post with no extras and only waits for
 * its failure to be logged. tearDown clears the property so that it does not carry into later
 * tests.
 */
package com.prirorio.esysta.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.data.EsystaContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * performSync uploads one item per round: a PENDING or RETRY row that is a POST or already has a
 * cloud id, the oldest first. The picked row is set IN_PROGRESS before its request goes out.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private static final Uri ITEMS = EsystaContract.ItemsContract.CONTENT_URI;

    @After
    public void tearDown() {
        System.clearProperty("portal.endpoint");
    }

    @Test
    public void picksOnePendingOrRetryItemThatIsPostOrHasACloudIdOldestFirst() {
        // no portal answers here: a request fails, but its callback waits on the main looper,
        // which this test never runs
        System.setProperty("portal.endpoint", "http://127.0.0.1:9");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Five rows cover each rule. The COMPLETE and ERROR rows are in the wrong state, and the
        // PUT without a cloud id has no id, which leaves retryPut and pendingPost as the only
        // candidates.
        long complete = insert(resolver, "POST", "COMPLETE", null);
        long putWithoutCloudId = insert(resolver, "PUT", "PENDING", null);
        long error = insert(resolver, "POST", "ERROR", null);
        long retryPut = insert(resolver, "PUT", "RETRY", "c-4");
        long pendingPost = insert(resolver, "POST", "PENDING", null);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();

        service.onHandleWork(new Intent("com.prirorio.esysta.action.PERFORM_SYNC"));
        // Of the two candidates, retryPut was inserted first and is claimed. Every row shares the
        // same dates, so this checks that just one row moves per round and that it is the earlier
        // insert.
        assertEquals("IN_PROGRESS", state(resolver, retryPut));
        assertEquals("PENDING", state(resolver, pendingPost));
        assertEquals("COMPLETE", state(resolver, complete));
        assertEquals("PENDING", state(resolver, putWithoutCloudId));
        assertEquals("ERROR", state(resolver, error));

        // the next round, once the first request is done, takes the next row
        Application.getInstance().setSyncing(false);
        // The first request's answer never arrives here, so retryPut is marked done directly. That
        // leaves only pendingPost for the next round, while the PUT without a cloud id stays
        // PENDING throughout.
        setState(resolver, retryPut, "COMPLETE");
        service.onHandleWork(new Intent("com.prirorio.esysta.action.PERFORM_SYNC"));
        assertEquals("IN_PROGRESS", state(resolver, pendingPost));
        assertEquals("PENDING", state(resolver, putWithoutCloudId));
    }

    @Test
    public void aFailedCarbohydrateUnitPostWithoutAUnitExtraDoesNotCrash() throws Exception {
        System.setProperty("portal.endpoint", "http://127.0.0.1:9");
        SyncService service = Robolectric.buildService(SyncService.class).create().get();

        // The intent carries no unit extra, and the request fails against the endpoint that never
        // answers; the test passes once the failure callback has logged without throwing.
        service.onHandleWork(new Intent("com.prirorio.esysta.action.POST_CARBOHYDRATE_UNIT"));
        // runs the main looper until the failure callback has been handled
        PortalTestSupport.await(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.startsWith("postCarbohydrateUnit failure")) ? true : null);
    }

    /**
     * Every row is a CARBOHYDRATE item with the same dates and value, so only method, state and
     * cloud id differ; the new row id is parsed from the returned uri.
     */
    private static long insert(ContentResolver resolver, String restMethod, String transferState, String cloudId) {
        ContentValues v = new ContentValues();
        v.put("kind", "CARBOHYDRATE");
        v.put("rest_method", restMethod);
        v.put("transfer_state", transferState);
        v.put("cloud_id", cloudId);
        v.put("event_date", 1_714_560_000_000L);
        v.put("client_modify_date", 1_714_560_000_000L);
        v.put("carbohydrate_value", 2f);
        return ContentUris.parseId(resolver.insert(ITEMS, v));
    }

    /**
     * Reads one row by its id; the result of moveToFirst is not checked, so the row must exist.
     */
    private static String state(ContentResolver resolver, long id) {
        try (Cursor c = resolver.query(ContentUris.withAppendedId(ITEMS, id), new String[]{"transfer_state"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static void setState(ContentResolver resolver, long id, String transferState) {
        ContentValues v = new ContentValues();
        v.put("transfer_state", transferState);
        resolver.update(ContentUris.withAppendedId(ITEMS, id), v, null, null);
    }
}
