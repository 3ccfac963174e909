/*
 * Exercises the app's content provider through the application's ContentResolver on three URIs:
 * the items collection, the devices collection and the separate devices/talrinia table. Each test
 * inserts rows built by the small ContentValues helpers at the bottom, then checks the results
 * with count, which opens a query cursor and returns its row count. Single-row URIs come from the
 * insert results, so later updates and deletes depend on those inserts succeeding first. The batch
 * test runs operations through applyBatch under the provider's authority and checks that a failing
 * operation leaves no earlier insert of the batch behind.
 */
package com.prirorio.esysta.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The app's content provider (declared in the manifest), driven through the ContentResolver as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Collection URIs; appending an id, as insert returns it or ContentUris.withAppendedId builds
     * it, addresses a single row.
     */
    private static final Uri ITEMS = EsystaContract.ItemsContract.CONTENT_URI;
    private static final Uri DEVICES = EsystaContract.DevicesContract.CONTENT_URI;
    private static final Uri TALRINIA = EsystaContract.DevicesTalriniaContract.CONTENT_URI;

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Robolectric gives each test an application, and its resolver routes these URIs to the
        // registered provider.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void itemsAreInsertedQueriedUpdatedAndDeletedByCollectionAndById() {
        // Each insert returns the new row's URI (collection plus id), which is later used for
        // single-row queries, updates and deletes.
        Uri first = resolver.insert(ITEMS, item("GLUCOSE", 1000L));
        Uri second = resolver.insert(ITEMS, item("INSULIN", 2000L));
        // a single row has no insert
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(first, item("GLUCOSE", 3000L)));

        assertEquals(2, count(ITEMS, null, null));
        assertEquals(1, count(first, null, null));
        // items/# and a selection are combined with AND
        assertEquals(0, count(first, "kind = ?", new String[]{"INSULIN"}));

        ContentValues state = new ContentValues();
        state.put("transfer_state", "COMPLETE");
        // second is the INSULIN row, so also requiring kind = GLUCOSE matches nothing and update
        // returns 0; without a selection the same call changes exactly that row.
        assertEquals(0, resolver.update(second, state, "kind = ?", new String[]{"GLUCOSE"}));
        assertEquals(1, resolver.update(second, state, null, null));
        // Only second was updated, so one of the two rows carries COMPLETE.
        assertEquals(1, count(ITEMS, "transfer_state = ?", new String[]{"COMPLETE"}));

        // Deleting first by its id leaves the INSULIN row, hence the count of 1.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, count(ITEMS, null, null));
        // a null selection on the collection removes every row
        resolver.insert(ITEMS, item("CARBOHYDRATE", 4000L));
        // The 2 deleted rows are the remaining INSULIN row plus the CARBOHYDRATE row just
        // inserted.
        assertEquals(2, resolver.delete(ITEMS, null, null));
        assertEquals(0, count(ITEMS, null, null));
    }

    @Test
    public void devicesAndTheirTalriniaRowsAreKeptInTheirOwnTables() {
        Uri device = resolver.insert(DEVICES, device("TALRINIA", "SN-1"));
        // parseId reads the trailing id from the returned URI; that id links the talrinia row to
        // this device.
        long deviceId = ContentUris.parseId(device);
        resolver.insert(DEVICES, device("GENERIC_BGM", "SN-2"));
        // devices/talrinia is its own table, never read as devices/<id>
        resolver.insert(TALRINIA, talrinia(deviceId, 17));

        assertEquals(2, count(DEVICES, null, null));
        // device_id is matched by passing the stored id as a string argument.
        assertEquals(1, count(TALRINIA, "device_id = ?", new String[]{String.valueOf(deviceId)}));

        ContentValues mounting = new ContentValues();
        mounting.put("mounting_id", 18);
        assertEquals(1, resolver.update(TALRINIA, mounting, "device_id = ?", new String[]{String.valueOf(deviceId)}));
        // The projection holds only mounting_id, so column 0 is that value; the table has one row,
        // so moveToFirst lands on it.
        try (Cursor c = resolver.query(TALRINIA, new String[]{"mounting_id"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(18, c.getInt(0));
        }
        ContentValues pending = new ContentValues();
        pending.put("rest_method", "DELETE");
        // Updating through the device's id URI marks only that row with rest_method DELETE.
        assertEquals(1, resolver.update(device, pending, null, null));
        assertEquals(1, count(DEVICES, "rest_method = ?", new String[]{"DELETE"}));

        // Deleting the device row leaves its talrinia row in place, which is why the separate
        // delete on devices/talrinia still returns 1.
        assertEquals(1, resolver.delete(device, null, null));
        assertEquals(1, resolver.delete(TALRINIA, "device_id = ?", new String[]{String.valueOf(deviceId)}));
        assertEquals(1, count(DEVICES, null, null));
        assertEquals(0, count(TALRINIA, null, null));
    }

    @Test
    public void applyBatchCommitsAllOperationsOrNone() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(DEVICES).withValues(device("TALRINIA", "SN-3")).build());
        // withValueBackReference takes device_id from the id in result 0's URI, overriding the 0
        // passed to talrinia, so the row links to the device inserted earlier in the same batch.
        batch.add(ContentProviderOperation.newInsert(TALRINIA).withValues(talrinia(0, 5))
                .withValueBackReference("device_id", 0).build());
        ContentProviderResult[] results = resolver.applyBatch("com.prirorio.esysta.provider", batch);
        // Results follow the batch order, so results[0] carries the device's new URI.
        long deviceId = ContentUris.parseId(results[0].uri);
        assertEquals(1, count(TALRINIA, "device_id = ?", new String[]{String.valueOf(deviceId)}));

        // the second operation fails (items/# takes no insert), so the first is rolled back
        ArrayList<ContentProviderOperation> failing = new ArrayList<>();
        failing.add(ContentProviderOperation.newInsert(ITEMS).withValues(item("GLUCOSE", 1000L)).build());
        // withAppendedId builds items/1, a single-row URI that the provider refuses for inserts.
        failing.add(ContentProviderOperation.newInsert(ContentUris.withAppendedId(ITEMS, 1)).withValues(item("GLUCOSE", 2000L)).build());
        assertThrows(IllegalArgumentException.class, () -> resolver.applyBatch("com.prirorio.esysta.provider", failing));
        assertEquals(0, count(ITEMS, null, null));
    }

    /**
     * A null projection and sort order mean every row matched by the URI and selection is counted;
     * try-with-resources closes the cursor.
     */
    private int count(Uri uri, String selection, String[] args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * item builds a pending POST row of the given kind with eventDate as event_date; device does
     * the same for a product and serial number, and talrinia pairs a device id with a mounting id.
     */
    private static ContentValues item(String kind, long eventDate) {
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("rest_method", "POST");
        v.put("transfer_state", "PENDING");
        v.put("event_date", eventDate);
        return v;
    }

    private static ContentValues device(String product, String serial) {
        ContentValues v = new ContentValues();
        v.put("product", product);
        v.put("serial_number", serial);
        v.put("rest_method", "POST");
        v.put("transfer_state", "PENDING");
        return v;
    }

    private static ContentValues talrinia(long deviceId, int mountingId) {
        ContentValues v = new ContentValues();
        v.put("device_id", deviceId);
        v.put("mounting_id", mountingId);
        return v;
    }
}
