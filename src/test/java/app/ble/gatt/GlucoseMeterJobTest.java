package app.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.analytics.GenericBgmHandler;
import app.ble.record.GlucoseRecord;
import app.bluetooth.LoggingDeviceListener;
import app.events.ReadingBatch;
import com.squareup.otto.Subscribe;

import devices.GlucoseMeter;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** F2: a Glucose-profile meter connected the way the generic BGM scan step does it hands its stored readings to the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.prirorio.esysta.Application.class)
public class GlucoseMeterJobTest {

    private ReadingBatch batch;

    @Subscribe
    public void onReadingBatch(ReadingBatch readingBatch) {
        batch = readingBatch;
    }

    @Test
    public void storedReadingsArriveAsAReadingBatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        GregorianCalendar first = new GregorianCalendar(2024, 2, 10, 7, 45, 0);
        GregorianCalendar second = new GregorianCalendar(2024, 2, 10, 12, 5, 30);
        GlucoseMeter meter = new GlucoseMeter("00:11:22:AA:BB:CC", "meter+ 07",
                new GlucoseMeter.Reading(1, first, 104), new GlucoseMeter.Reading(2, second, 187));
        com.prirorio.esysta.Application.getInstance().getRepository().register(this);

        BaseGattCallback.connectGattSafe(meter.device(), app, false, new GenericBgmHandler(new LoggingDeviceListener(), -1));
        for (int i = 0; i < 50 && batch == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(batch);
        assertEquals("00:11:22:AA:BB:CC", batch.getSource().getAddress());
        assertEquals(2, batch.getItems().size());
        GlucoseRecord a = batch.getItems().get(0);
        GlucoseRecord b = batch.getItems().get(1);
        assertEquals(1, a.getSequenceNumber());
        assertEquals(104, a.getValueInMgdl());
        assertEquals(first.getTimeInMillis(), a.getEventDateMillis());
        assertEquals(2, b.getSequenceNumber());
        assertEquals(187, b.getValueInMgdl());
        assertEquals(second.getTimeInMillis(), b.getEventDateMillis());
    }
}
