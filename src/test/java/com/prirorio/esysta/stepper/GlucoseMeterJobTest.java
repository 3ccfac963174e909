/*
 * Pairs a simulated Bluetooth glucose meter through the add-device wizard and checks that its
 * readings reach both the local diary and the test portal. The test signs in, turns Bluetooth on,
 * walks the stepper to its scan step and taps the advertising meter. It then asserts the local
 * devices and items rows, ends the wizard and runs queued sync work until every row is COMPLETE.
 * Last, it reads the portal's device and diary lists with the stored access token. It borrows
 * open, click and found from PenPairingJobTest, so those helpers must stay package-visible there.
 */
package com.prirorio.esysta.stepper;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static com.prirorio.esysta.stepper.PenPairingJobTest.click;
import static com.prirorio.esysta.stepper.PenPairingJobTest.found;
import static com.prirorio.esysta.stepper.PenPairingJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.stepper.generic.bgm.GenericBGMStepper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import devices.GlucoseMeter;

/**
 * Add device, a Bluetooth glucose meter, Next to the scan step, which finds the advertising
 * meter; a tap pairs it, its stored readings become locked glucose rows beside a POST/PENDING
 * devices row, the last step's Done (no dialog left above it) ends the wizard, and SyncService's
 * work brings both to the portal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalTestSupport.RecordingJobScheduler.class, PortalTestSupport.LocationSettingsSatisfied.class})
public class GlucoseMeterJobTest {

    // Two distinct reading times, so the event_date order of the item rows and the sorted portal
    // list both put this reading first.
    private static final GregorianCalendar MORNING = new GregorianCalendar(2024, 2, 10, 7, 45, 0);
    private static final GregorianCalendar NOON = new GregorianCalendar(2024, 2, 10, 12, 5, 30);

    // The portal is started once for the whole class, and settle runs after each test.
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
    public void aMeterBringsItsReadingsToTheDiaryAndThePortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("meter@example.org", "Secret-123", "");
        PortalTestSupport.storeSignedIn(app, oauth);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The meter holds two readings with sequence numbers 1 and 2 and values 104 and 187 mg/dL,
        // which the asserted rows expect.
        GlucoseMeter meter = new GlucoseMeter("00:11:22:AA:BB:CC", "BGM 0815",
                new GlucoseMeter.Reading(1, MORNING, 104), new GlucoseMeter.Reading(2, NOON, 187));

        LinearStepper stepper = open(Device.Product.GENERIC_BGM, GenericBGMStepper.class);
        // The meter advertises before Next is pressed, so the scan step finds it as soon as it
        // starts scanning.
        meter.advertise();
        click(stepper.findViewById(R.id.btn_next));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the scan step starts its check
        click(await(() -> found(stepper.findViewById(R.id.recycler_view), "BGM 0815")));
        // The wizard has reached its last step once the Next button reads Done; null keeps await
        // polling.
        await(() -> app.getString(R.string.btn_done).contentEquals(((Button) stepper.findViewById(R.id.btn_next)).getText()) ? true : null);

        // last_sequence_number is 2, the highest sequence number of the imported readings.
        assertEquals(List.of("GENERIC_BGM POST PENDING 00:11:22:AA:BB:CC 2"), rows(DevicesContract.CONTENT_URI,
                "product, rest_method, transfer_state, serial_number, last_sequence_number"));
        // Both readings are imported as locked rows (locked = 1) that are still to be POSTed.
        assertEquals(List.of("GLUCOSE " + MORNING.getTimeInMillis() + " 104 1 1 POST", "GLUCOSE " + NOON.getTimeInMillis() + " 187 2 1 POST"),
                rows(ItemsContract.CONTENT_URI, "kind, event_date, glucose_value_mgdl, ble_sequence_number, locked, rest_method"));
        PortalTestSupport.doneWithNoDialog(stepper);

        // JobScheduler's part, until all is sent: each PERFORM_SYNC round sends one item and queues the next
        await(() -> {
            PortalTestSupport.runQueuedWork();
            // Polling stops only when both item rows and the one device row are COMPLETE; until
            // then each pass runs the work that the previous round queued.
            return List.of("COMPLETE", "COMPLETE").equals(rows(ItemsContract.CONTENT_URI, "transfer_state"))
                    && List.of("COMPLETE").equals(rows(DevicesContract.CONTENT_URI, "transfer_state")) ? true : null;
        });
        // The same access token that was stored at sign-in authorizes the portal reads.
        String bearer = "Bearer " + oauth.get("access_token").getAsString();
        JsonObject device = call("GET", "/api/v2/app/devices/", bearer, null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("GENERIC_BGM 00:11:22:AA:BB:CC", device.get("product").getAsString() + " " + device.get("serial_number").getAsString());
        List<String> onPortal = new ArrayList<>();
        // The portal's diary returns glucose readings under "bloodglucose", with event_datetime in
        // seconds.
        for (var reading : call("GET", "/api/v2/data/diary/list?from=0", bearer, null).getAsJsonObject().getAsJsonArray("bloodglucose")) {
            onPortal.add(reading.getAsJsonObject().get("event_datetime") + " " + reading.getAsJsonObject().get("value_mgdl"));
        }
        // Sorting makes the check independent of the order in which the portal lists the readings.
        onPortal.sort(null);
        // Seconds, not milliseconds: the morning reading's getTimeInMillis() divided by 1000 must
        // equal its event_datetime.
        assertEquals(List.of(MORNING.getTimeInMillis() / 1000 + " 104", NOON.getTimeInMillis() / 1000 + " 187"), onPortal);
    }
}
