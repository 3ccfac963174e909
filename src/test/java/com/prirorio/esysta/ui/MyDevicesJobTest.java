/*
 * Drives the device list end to end against a local test portal. A meter is first registered at
 * the portal through its REST API and stored locally with the returned cloud id, then the test
 * taps through the list, the meter's detail screen and the delete confirmation. The local row
 * first turns into a pending DELETE, and queued work is run until the row is gone and the portal's
 * device list is empty. The class hooks start the portal once for all tests and call settle after
 * each one.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.dialog.DeleteConfirmDialog;

/** My devices, a tap on the meter opens its screen, Delete and its confirmation: the meter is gone at the portal and in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class MyDevicesJobTest {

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
    public void aDeletedMeterIsGoneAtThePortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("my-devices@example.org", "Secret-123", "");
        PortalTestSupport.storeSignedIn(app, oauth);
        String bearer = "Bearer " + oauth.get("access_token").getAsString();
        // The serial number must match the one stored locally below, and the cloud_id from the
        // portal's answer links the local row to the portal record that the delete later removes.
        long cloudId = call("POST", "/api/v2/app/devices/", bearer, "{\"product\":\"GENERIC_BGM\",\"type\":\"ble\",\"serial_number\":\"00:11:22:AA:BB:CC\"}")
                .getAsJsonObject().get("cloud_id").getAsLong();
        // Stored as an already completed POST, so the row counts as synced and the delete is the
        // only change left to send.
        PortalTestSupport.storeMeter("00:11:22:AA:BB:CC", 2, "POST", "COMPLETE", cloudId);

        MyDevicesActivity myDevices = Robolectric.buildActivity(MyDevicesActivity.class).setup().get();
        RecyclerView list = myDevices.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so await polls until the RecyclerView has a first child;
        // with one stored meter, that child is this meter.
        click(await(() -> list.getChildCount() > 0 ? list.getChildAt(0) : null));
        Intent detail = shadowOf(myDevices).getNextStartedActivity();
        assertEquals(GenericBGMActivity.class.getName(), detail.getComponent().getClassName());
        GenericBGMActivity meter = Robolectric.buildActivity(GenericBGMActivity.class, detail).setup().get();
        click(meter.findViewById(R.id.btn_delete));
        // The confirmation is a DialogFragment found by its tag; android.R.id.button1 is its
        // positive button.
        Dialog confirm = ((DialogFragment) meter.getSupportFragmentManager().findFragmentByTag(DeleteConfirmDialog.TAG)).getDialog();
        click(confirm.findViewById(android.R.id.button1));

        // Right after confirming, the row still exists with rest_method DELETE and transfer_state
        // PENDING; the portal hears of it only once the queued job runs.
        assertEquals(List.of("DELETE PENDING"), rows(DevicesContract.CONTENT_URI, "rest_method, transfer_state"));
        await(() -> { // JobScheduler's part
            PortalTestSupport.runQueuedWork();
            // Until the row is gone the lambda returns null and await runs the queued work again.
            return rows(DevicesContract.CONTENT_URI, "_id").isEmpty() ? true : null;
        });
        // An empty device array shows that the DELETE reached the portal, not just the local
        // table.
        assertEquals(0, call("GET", "/api/v2/app/devices/", bearer, null).getAsJsonArray().size());

        // The meter's screen opened again once its row is gone: Connect closes it.
        GenericBGMActivity gone = Robolectric.buildActivity(GenericBGMActivity.class, detail).setup().get();
        click(gone.findViewById(R.id.fab));
        // With no row behind the intent, the fab press finishes the screen.
        assertTrue(gone.isFinishing());
    }

    /**
     * Idling the main looper after the click lets the handlers, fragment transactions and dialogs
     * it posted run before the next lookup or assertion.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
