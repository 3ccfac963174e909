package com.prirorio.esysta.stepper.sanofi.talrinia;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static org.junit.Assert.assertEquals;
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
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.DevicesTalriniaContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.ui.AddDeviceActivity;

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

import app.dialog.OptionsDialog;
import app.dialog.PreparationDialog;
import app.log.AppContext;
import devices.TalriNiaPen;

/**
 * F4: Add device, TalriNia, its preparation and instructions; the scan step finds the pen in
 * pairing mode and a tap pairs it (devices and devices_talrinia rows). Then the auto-connect
 * service, started as the app starts it, finds the registered pen by its resolvable identifier and
 * imports the injections made after a cartridge change as unconfirmed rows, with notification 110.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.LocationSettingsSatisfied.class)
public class TalriNiaJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startTimeServer() throws Exception {
        PortalTestSupport.startTimeServer();
    }

    @AfterClass
    public static void stopTimeServer() {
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
     * F4's pairing, which C5 and K5 start from (with the time server started and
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

    /** The scan list's row with that label, or null. */
    private static View found(RecyclerView scan, String label) {
        for (int i = 0; i < scan.getChildCount(); i++) {
            TextView text = scan.getChildAt(i).findViewById(R.id.text);
            if (text != null && label.contentEquals(text.getText())) return scan.getChildAt(i);
        }
        return null;
    }
}
