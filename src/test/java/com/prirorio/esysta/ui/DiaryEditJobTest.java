/*
 * Two tests drive the diary timeline against the test portal. Entries are posted to the portal
 * before sign-in, and the Diary's resume refresh brings them in. open taps a row and builds the
 * InputActivity that the tap started. After each save or delete, the tests poll while running
 * queued jobs until the portal, read through glucose, or the timeline, read through row, shows the
 * change.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.rest;
import static com.prirorio.esysta.PortalTestSupport.row;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;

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

import app.dialog.DeleteConfirmDialog;
import app.dialog.ItemSelectedDialog;
import app.log.AppPreferences;
import app.sync.SyncRequests;

/**
 * From the diary timeline the user edits a glucose entry (the PUT reaches the
 * portal) and deletes another after the confirm dialog (the DELETE reaches the portal and the row
 * leaves the timeline).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class DiaryEditJobTest {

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
    public void anEntryEditedAndAnotherDeletedFromTheTimelineReachThePortal() throws Exception {
        // With mg/dl as the unit, the timeline rows show the posted numbers as they are.
        JsonObject oauth = PortalTestSupport.fullAccess("diary@example.org", "Secret-123", ",\"glucose_unit\":\"mg/dl\"");
        long now = System.currentTimeMillis();
        // The two entries are one and two hours old.
        PortalTestSupport.postGlucose(oauth, now - 3600_000L, 110);
        PortalTestSupport.postGlucose(oauth, now - 7200_000L, 180);
        PortalTestSupport.storeSignedIn(RuntimeEnvironment.getApplication(), oauth);

        // the Diary's resume refresh brings both entries into the timeline
        DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class).setup().get();
        RecyclerView timeline = diary.findViewById(R.id.recycler_view);
        // The poll returns the row's view once a row shows 110.
        View edited = await(() -> {
            runQueuedWork();
            return row(timeline, "110");
        });

        // Tap, a new value, save
        ActivityController<InputActivity> controller = open(diary, edited);
        InputActivity input = controller.get();
        // the profile's answer changes the DiGA status while this screen, which has no drawer, is open
        PortalTestSupport.portal.setDigaEnabled(false);
        // The profile request is started from InputActivity while it is open.
        SyncRequests.requestProfile(input);
        await(() -> {
            runQueuedWork();
            // The poll ends once the stored DiGA status has turned false.
            return AppPreferences.isDigaStatus(diary) ? null : true;
        });
        ((EditText) input.findViewById(R.id.value)).setText("115");
        shadowOf(input).clickMenuItem(R.id.menu_save);
        // A successful save finishes InputActivity.
        assertTrue(input.isFinishing());
        controller.pause().stop().destroy();
        await(() -> {
            runQueuedWork();
            // glucose returns null until the portal lists an item with 115.
            return glucose(oauth, "115");
        });

        // Tap, delete, confirm
        input = open(diary, await(() -> row(timeline, "180"))).get();
        // R.id.button on InputActivity opens the delete confirmation.
        input.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm dialog is found by its tag after idling.
        DeleteConfirmDialog confirm = (DeleteConfirmDialog) input.getSupportFragmentManager().findFragmentByTag(DeleteConfirmDialog.TAG);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(input.isFinishing());
        await(() -> {
            runQueuedWork();
            // A deleted item stays in the portal's list with deleted set to true, so glucose still
            // finds it.
            return glucose(oauth, "180").get("deleted").getAsBoolean() ? true : null;
        });
        // The row leaves the timeline only after the delete has synced.
        await(() -> row(timeline, "180") == null ? true : null);
        // The edited entry is still shown, now with its new value.
        assertTrue(row(timeline, "115") != null);
    }

    /** A LO reading from the portal is edited to HI: the value picker's other status, then save. */
    @Test
    public void aLowEntrySavedAsHighBecomesAHighRow() throws Exception {
        JsonObject oauth = PortalTestSupport.fullAccess("low-high@example.org", "Secret-123", ",\"glucose_unit\":\"mg/dl\"");
        // The entry is posted as raw JSON: event_datetime is in seconds, an hour ago; value_mgdl
        // is 0 and measurement_status is low.
        PortalTestSupport.call("POST", "/api/v2/data/glucose", "Bearer " + oauth.get("access_token").getAsString(),
                "{\"uuid\":\"" + java.util.UUID.randomUUID() + "\",\"event_datetime\":" + (System.currentTimeMillis() / 1000 - 3600)
                        + ",\"value_mgdl\":0,\"mark\":\"unmarked\",\"measurement_status\":\"low\",\"temperature_status\":\"none\"}");
        PortalTestSupport.storeSignedIn(RuntimeEnvironment.getApplication(), oauth);
        DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class).setup().get();
        RecyclerView timeline = diary.findViewById(R.id.recycler_view);
        View low = await(() -> {
            runQueuedWork();
            // A row with the low status is shown as LO, not as its value.
            return row(timeline, "LO");
        });

        ActivityController<InputActivity> controller = open(diary, low);
        InputActivity input = controller.get();
        // The value's status picker opens as an ItemSelectedDialog.
        input.findViewById(R.id.value_as_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ItemSelectedDialog valueAs = (ItemSelectedDialog) input.getSupportFragmentManager().findFragmentByTag(ItemSelectedDialog.TAG);
        ((AlertDialog) valueAs.getDialog()).getListView().performItemClick(null, 3, 3); // HI
        // Idling applies the chosen status before the save.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(input).clickMenuItem(R.id.menu_save);
        assertTrue(input.isFinishing());
        controller.pause().stop().destroy();
        // The poll waits until a HI row appears.
        await(() -> row(timeline, "HI"));
        // No row is left showing LO.
        assertTrue(row(timeline, "LO") == null);
    }

    /** The InputActivity that a tap on the row starts. */
    private static ActivityController<InputActivity> open(DiaryActivity diary, View row) {
        row.performClick();
        return Robolectric.buildActivity(InputActivity.class, shadowOf(diary).getNextStartedActivity()).setup();
    }

    /** The portal's glucose item with that value (deleted ones included), or null. */
    private static JsonObject glucose(JsonObject oauth, String mgdl) {
        // The list starts at 0 and the bloodglucose array holds every glucose item, deleted ones
        // included.
        for (JsonElement item : rest("/data/diary/list?from=0", oauth).getAsJsonObject().getAsJsonArray("bloodglucose")) {
            // value_mgdl is read as a string, so 115 matches "115".
            if (item.getAsJsonObject().get("value_mgdl").getAsString().equals(mgdl)) {
                return item.getAsJsonObject();
            }
        }
        // null lets await keep polling.
        return null;
    }
}
