/*
 * Drives the no-connection reminder for a TalriNia pen from the disconnect broadcast to the posted
 * notification under Robolectric. The test pairs a pen and lists it as bonded, then sends the
 * system's disconnect broadcast. It finds the alarm keyed by the pen's address and checks that it
 * is set about five days ahead. It then fires that alarm and checks the notification text and the
 * screen a tap opens. The time server runs once around the whole class, and a shadow reports
 * location settings as satisfied.
 */
package com.prirorio.esysta.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.stepper.sanofi.talrinia.TalriNiaJobTest;
import com.prirorio.esysta.ui.MyDevicesActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Set;

import devices.TalriNiaPen;

/**
 * A paired TalriNia pen, bonded to the phone, disconnects; DeviceConnectionReceiver
 * schedules the reminder in 5 days, which, fired, posts the "no connection" notification that
 * opens My devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.LocationSettingsSatisfied.class)
public class TalriNiaNoConnectionJobTest {

    @BeforeClass
    public static void startTimeServer() throws Exception {
        PortalTestSupport.startTimeServer();
    }

    @AfterClass
    public static void stopTimeServer() {
        PortalTestSupport.stopTimeServer();
    }

    @Test
    public void aDisconnectedPenIsRemindedOfAfterFiveDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String address = "C0:FF:EE:00:60:06";
        TalriNiaPen pen = new TalriNiaPen(address);
        // The pen is paired through the same helper TalriNiaJobTest uses, before the disconnect is
        // sent.
        TalriNiaJobTest.pair(pen);
        // the phone lists the bonded pen among its bonded devices (Robolectric keeps that list apart)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(pen.device()));

        // the system's broadcast of the lost link
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pen.device()));
        // Running the main looper's queued work delivers the broadcast to the receiver before the
        // alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // The reminder is told apart from other alarms by its PendingIntent's action, which is the
        // pen's address.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getScheduledAlarms().stream()
                .filter(a -> address.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().orElseThrow();
        // Five days is 5 × 86,400,000 = 432,000,000 ms; the 60 s tolerance absorbs the time
        // between scheduling and this check.
        assertTrue(Math.abs(reminder.triggerAtTime - System.currentTimeMillis() - 5 * AlarmManager.INTERVAL_DAY) < 60_000);

        // AlarmManager's part, 5 days later
        alarms.fireAlarm(reminder);
        // Idling again lets the work started by the fired alarm post its notification.
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is expected under 301 plus the sum of the address's character codes.
        int id = 301 + address.chars().sum();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
        // Title and text are joined so that one assertion reports both; each string is formatted
        // with Insulin glulisine.
        assertEquals(app.getString(R.string.talrinia_no_connection_notification_title, "Insulin glulisine") + " / "
                        + app.getString(R.string.talrinia_no_connection_notification_text, "Insulin glulisine"),
                shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
        // The screen a tap opens is read from the component of the notification's content intent.
        assertEquals(MyDevicesActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
