package com.prirorio.esysta.stepper.sanofi.talrinia;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static com.prirorio.esysta.PortalTestSupport.timeServer;
import static com.prirorio.esysta.PortalTestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.DevicesTalriniaContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.ui.AddDeviceActivity;
import com.prirorio.esysta.ui.DashboardActivity;
import com.prirorio.esysta.ui.MyDevicesActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Stream;

import app.dialog.OptionsDialog;
import app.dialog.PreparationDialog;
import app.log.AppContext;
import devices.TalriNiaPen;

/**
 * Add device, TalriNia, its preparation and instructions; the scan step finds the pen in
 * pairing mode and a tap pairs it (devices and devices_talrinia rows). Then the auto-connect
 * service, started as the app starts it, finds the registered pen by its resolvable identifier and
 * imports the injections made after a cartridge change as unconfirmed rows, with notification 110.
 * The same pairing is the start for the pen's status, battery and clock notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.LocationSettingsSatisfied.class)
public class TalriNiaJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        PortalTestSupport.startPortal();
        PortalTestSupport.startTimeServer();
    }

    @After
    public void settle() throws Exception {
        PortalTestSupport.settle();
    }

    @AfterClass
    public static void stopServers() {
        PortalTestSupport.stopPortal();
        PortalTestSupport.stopTimeServer();
    }

    @Test
    public void aPairedPenIsFoundAgainAndItsNewInjectionsWaitForConfirmation() throws Exception {
        TalriNiaPen pen = new TalriNiaPen("C0:FF:EE:00:40:04");
        Intent autoConnect = pair(pen);
        assertEquals(List.of("TALRINIA BLE " + pen.uniqueIdentifier() + " COSMIC_COBALT RAPID Insulin glulisine"),
                rows(DevicesContract.CONTENT_URI, "product, type, serial_number, insulin_color, insulin_type, insulin_preparation"));
        assertEquals(List.of(pen.uniqueIdentifier() + " 1"), rows(DevicesTalriniaContract.CONTENT_URI, "unique_identifier, mounting_id"));
        assertEquals(DeviceAutoConnectService.class.getName(), autoConnect.getComponent().getClassName());

        GregorianCalendar[] times = injectAndImport(pen, autoConnect);
        assertEquals(List.of("INSULIN " + times[0].getTimeInMillis() + " 6 1 TALRINIA 0 2", "INSULIN " + times[1].getTimeInMillis() + " 4 2 TALRINIA 0 2"),
                rows(ItemsContract.CONTENT_URI, "kind, event_date, insulin_value, ble_sequence_number, device_product, "
                        + "insulin_preparation_confirmed, insulin_mounting_id"));
    }

    /**
     * The paired pen reconnects not ready and at 15 %: the status and battery notifications,
     * which open My devices, and its status code stored. The next time, ready and at 80 %: neither
     * shows. Then its clock 5 minutes ahead of the phone's (as the time server's) while the app is in
     * the background: the time check notification, nothing imported, and the Dashboard it opens shows
     * the time check.
     */
    @Test
    public void aPenNotReadyWithALowBatteryOrAnotherTimeIsNotified() throws Exception {
        PortalTestSupport.storeSignedIn(app, PortalTestSupport.fullAccess("k6@example.org", "Secret-123", ""));
        TalriNiaPen pen = new TalriNiaPen("C0:FF:EE:00:60:16");
        Intent autoConnect = pair(pen);
        pen.setStatus(false, false, 7);
        pen.setBatteryPercent(15);
        injectAndImport(pen, autoConnect);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        int sum = pen.device().getAddress().chars().sum();
        String myDevices = " -> " + MyDevicesActivity.class.getName();
        assertEquals(List.of(
                        app.getString(R.string.talrinia_status_notification_title) + " / " + app.getString(R.string.talrinia_status_notification_text, "Insulin glulisine") + myDevices,
                        app.getString(R.string.talrinia_battery_notification_title) + " / " + app.getString(R.string.talrinia_battery_notification_text, "Insulin glulisine") + myDevices),
                Stream.of(111 + sum, 112 + sum).map(id -> shadowOf(notifications).getNotification(id)).map(n -> shadowOf(n).getContentTitle() + " / "
                        + shadowOf(n).getContentText() + " -> " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()).toList());
        assertEquals(List.of("7"), rows(DevicesTalriniaContract.CONTENT_URI, "device_status"));

        // the next time (the phone's Bluetooth off and on)
        pen.setStatus(true, true, 0);
        pen.setBatteryPercent(80);
        bluetoothOffAndOn();
        await(() -> List.of("0").equals(rows(DevicesTalriniaContract.CONTENT_URI, "device_status")) ? true : null);
        assertNull(shadowOf(notifications).getNotification(111 + sum));
        assertNull(shadowOf(notifications).getNotification(112 + sum));

        // the phone's clock is 5 minutes behind (the pen and the time server agree); the user has
        // left the app (Android's part: the process lifecycle stops)
        pen.setClockOffset(5 * 60_000);
        timeServer.setOffset(5 * 60_000);
        pen.inject(new GregorianCalendar(), 3, 22);
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        bluetoothOffAndOn();
        Intent open = shadowOf(await(() -> shadowOf(notifications).getNotification(113)).contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), open.getComponent().getClassName());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, open).setup().get();
        DialogFragment timeCheck = await(() -> (DialogFragment) dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OptionsDialog && f.getArguments().getInt("title_id") == R.string.time_check_notification_title)
                .findFirst().orElse(null));
        assertEquals(List.of(app.getString(R.string.time_check_notification_title), app.getString(R.string.time_check_notification_text),
                app.getString(android.R.string.ok)), visibleTexts(timeCheck.getDialog().getWindow().getDecorView()));
        assertEquals(List.of("1", "2"), rows(ItemsContract.CONTENT_URI, "ble_sequence_number"));
        timeServer.setOffset(0); // for the other test's pairing
    }

    /**
     * The pairing that other jobs' tests start from (with the time server started and
     * LocationSettingsSatisfied): Bluetooth on, Add device, TalriNia with Insulin glulisine, the
     * scan step's tap on the pen, Done. The start intent of the auto-connect service that the
     * finishing wizard starts.
     */
    public static Intent pair(TalriNiaPen pen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pen.advertise();

        ActivityController<TalriNiaStepper> wizard = openTalriNia();
        TalriNiaStepper stepper = wizard.get();
        await(() -> stepper.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG) == null ? true : null); // the time check
        click(stepper.findViewById(R.id.preparation_view));
        ListView preparations = ((AlertDialog) ((DialogFragment) stepper.getSupportFragmentManager()
                .findFragmentByTag(PreparationDialog.TAG)).getDialog()).findViewById(android.R.id.list);
        int glulisine = 3; // sorted: Human insulin (regular), Insulin glargine 100 and 300 U/ml, Insulin glulisine, ...
        preparations.performItemClick(preparations.getAdapter().getView(glulisine, null, preparations), glulisine, glulisine);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) {
            click(stepper.findViewById(R.id.btn_next));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the scan step starts its check
        String label = app.getString(R.string.sanofi_talrinia, pen.uniqueIdentifier().toUpperCase().replaceAll("(..)", "$1 "));
        click(await(() -> found(stepper.findViewById(R.id.recycler_view), label)));
        await(() -> app.getString(R.string.btn_done).contentEquals(((Button) stepper.findViewById(R.id.btn_next)).getText()) ? true : null);

        shadowOf(app).clearStartedServices();
        PortalTestSupport.doneWithNoDialog(stepper);
        stepper.finish();
        wizard.pause().stop().destroy();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * After a cartridge change the pen injects at 7:30 and 12:00 yesterday; the auto-connect
     * service, started with that intent, imports both (notification 110 is posted). Their times.
     */
    public static GregorianCalendar[] injectAndImport(TalriNiaPen pen, Intent autoConnect) throws Exception {
        GregorianCalendar morning = new GregorianCalendar();
        morning.add(GregorianCalendar.DAY_OF_MONTH, -1);
        morning.set(GregorianCalendar.HOUR_OF_DAY, 7);
        morning.set(GregorianCalendar.MINUTE, 30);
        morning.set(GregorianCalendar.SECOND, 0);
        morning.set(GregorianCalendar.MILLISECOND, 0);
        GregorianCalendar noon = (GregorianCalendar) morning.clone();
        noon.set(GregorianCalendar.HOUR_OF_DAY, 12);
        pen.changeCartridge();
        pen.inject(morning, 6, 21);
        pen.inject(noon, 4, 23);
        pen.advertise();
        Robolectric.buildService(DeviceAutoConnectService.class, autoConnect).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(110));
        return new GregorianCalendar[] {morning, noon};
    }

    /** Add device -> TalriNia, OK on the charge hint: the stepper. */
    private static ActivityController<TalriNiaStepper> openTalriNia() throws Exception {
        AddDeviceActivity addDevice = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        RecyclerView list = addDevice.findViewById(R.id.recycler_view);
        int position = AppContext.getSupportedDevices().stream().map(Device::getProduct).toList().indexOf(Device.Product.TALRINIA);
        list.scrollToPosition(position);
        click(await(() -> list.findViewHolderForAdapterPosition(position)).itemView);
        OptionsDialog hint = await(() -> (OptionsDialog) addDevice.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG));
        click(((AlertDialog) hint.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        return Robolectric.buildActivity(TalriNiaStepper.class, shadowOf(addDevice).getNextStartedActivity()).setup();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's Bluetooth goes off and on again (the adapter and the system's broadcasts): the
     * auto-connect service lets the pen go and scans for it again.
     */
    private static void bluetoothOffAndOn() {
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The scan list's row with that label, or null. */
    private static View found(RecyclerView scan, String label) {
        for (int i = 0; i < scan.getChildCount(); i++) {
            TextView text = scan.getChildAt(i).findViewById(R.id.text);
            if (text != null && label.contentEquals(text.getText())) return scan.getChildAt(i);
        }
        return null;
    }
}
