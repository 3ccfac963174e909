/*
 * Runs the auto-connect path from a Bluetooth state change to imported glucose rows against the
 * portal test server. Setup signs a user in, reports Bluetooth LE support, grants the needed
 * permissions, creates a simulated meter holding three readings and stores it as a device row. The
 * test then sends the Bluetooth-on broadcast and starts the service that the receiver asked for.
 * It polls the provider until exactly the two expected item rows appear, then checks the device
 * row. The portal is started once per class, settled after each test and stopped at the end.
 */
package com.prirorio.esysta.service;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;

import devices.GlucoseMeter;

/**
 * Bluetooth turned on with a paired meter stored: the app's receiver starts the auto-connect
 * service, which connects to the meter after 5 s and imports the readings newer than the stored
 * sequence number as locked glucose rows; the device row takes the new sequence number.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectJobTest {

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
    public void theServiceImportsAStoredMetersNewReadings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PortalTestSupport.storeSignedIn(app, PortalTestSupport.fullAccess("auto-connect@example.org", "Secret-123", ""));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // GregorianCalendar months count from zero, so 2 is March; times use the default time
        // zone, and event_date is expected to equal getTimeInMillis.
        GregorianCalendar noon = new GregorianCalendar(2024, 2, 11, 12, 0, 0);
        GregorianCalendar evening = new GregorianCalendar(2024, 2, 11, 19, 30, 0);
        // The readings carry sequence numbers 1 to 3, and only 2 and 3 appear in the expected
        // rows.
        new GlucoseMeter("00:11:22:AA:BB:CC", "BGM 0815", new GlucoseMeter.Reading(1, new GregorianCalendar(2024, 2, 10, 7, 45, 0), 104),
                new GlucoseMeter.Reading(2, noon, 142), new GlucoseMeter.Reading(3, evening, 96));
        // Before the import, the stored meter row has rest_method POST and transfer_state
        // COMPLETE.
        PortalTestSupport.storeMeter("00:11:22:AA:BB:CC", 1, "POST", "COMPLETE", 7L);

        // Android's part: Bluetooth comes on (the manifest's receiver gets the broadcast), then the service it asks for starts
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService hands out started services in order, so the loop discards others
        // until it reaches DeviceAutoConnectService.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!DeviceAutoConnectService.class.getName().equals(started.getComponent().getClassName()));
        // The service is built from the intent the receiver sent and started with flags 0 and
        // start id 1.
        Robolectric.buildService(DeviceAutoConnectService.class, started).create().startCommand(0, 1);

        // Each expected row lists kind, event_date, mg/dL value, sequence number, locked flag (1),
        // rest method and transfer state, in the column order asked for below.
        List<String> imported = List.of("GLUCOSE " + noon.getTimeInMillis() + " 142 2 1 POST PENDING",
                "GLUCOSE " + evening.getTimeInMillis() + " 96 3 1 POST PENDING");
        await(() -> { // the service's thread adds each stored device 5 s after its start
            // Each poll advances the main looper by 500 ms, so the 5 s delay passes after about
            // ten polls; the lambda returns null while the rows differ and true once they match.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return imported.equals(rows(ItemsContract.CONTENT_URI,
                "kind, event_date, glucose_value_mgdl, ble_sequence_number, locked, rest_method, transfer_state")) ? true : null;
        });
        // The device row now holds 3, the highest imported sequence number, and has gone from POST
        // COMPLETE to PUT PENDING.
        assertEquals(List.of("3 PUT PENDING"), rows(DevicesContract.CONTENT_URI, "last_sequence_number, rest_method, transfer_state"));
    }
}
