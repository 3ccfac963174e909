/*
 * Runs one Robolectric scenario end to end. A signed-in user with a stored meter gets a bond-state
 * broadcast that drops the meter's pairing, then the Dashboard is opened twice. The test method
 * uses askForBluetooth to walk the snackbar, the prompt and PermissionActivity and to hand the
 * result back to the Dashboard. It uses started to read which service starts the app asked Android
 * for. Each helper idles the main looper after it acts, so work the app posts has run before the
 * next check.
 */
package com.prirorio.esysta.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.service.DeviceUnbondService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.dialog.OptionsDialog;
import app.dialog.UnbondedDevicesDialog;
import app.log.AppPreferences;
import devices.GlucoseMeter;

/**
 * A stored meter loses its pairing while the app runs without the Bluetooth permissions:
 * the Dashboard lists it in UnbondedDevicesDialog. Its snackbar asks for the permissions through
 * PermissionActivity; denied, nothing starts; granted the next time, the auto-connect service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAccessJobTest {

    /**
     * Both permissions are requested together, so every result array handed to
     * onRequestPermissionsResult holds two answers, in this order.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    /**
     * The shadow of this application records the service starts that started drains.
     */
    private final Application app = RuntimeEnvironment.getApplication();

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
    public void aLostPairingIsShownAndAGrantedPermissionStartsAutoConnect() throws Exception {
        PortalTestSupport.storeSignedIn(app, PortalTestSupport.fullAccess("bluetooth@example.org", "Secret-123", ""));
        AppPreferences.markEvaluationDisclaimerDone(app);
        // The phone reports Bluetooth LE support and an enabled adapter before any app screen or
        // service is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GlucoseMeter meter = new GlucoseMeter("00:11:22:AA:BB:CC", "BGM 0815");
        // The stored meter has the same address as the GlucoseMeter above, so the broadcast below
        // concerns a device the app already knows.
        PortalTestSupport.storeMeter("00:11:22:AA:BB:CC", 2, "POST", "COMPLETE", 7L);

        // Android's part: the service the app's start asked for runs, then the phone forgets the meter's pairing
        Robolectric.buildService(DeviceUnbondService.class, started(DeviceUnbondService.class)).create().startCommand(0, 1);
        // The shadow's bond state changes before the broadcast, so any query of the device made
        // while the broadcast is handled already sees BOND_NONE.
        shadowOf(meter.device()).setBondState(BluetoothDevice.BOND_NONE);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, meter.device())
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        // Idling runs the receiver and anything it posts before the Dashboard exists.
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<DashboardActivity> opened = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = opened.get();
        // The dialog is looked up right after setup, so the Dashboard must have added it while it
        // was being created.
        DialogFragment unbonded = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag(UnbondedDevicesDialog.TAG);
        TextView listed = (TextView) ((LinearLayout) unbonded.getDialog().findViewById(R.id.devices_linear_layout)).getChildAt(0);
        // The row's own text is the assertion message, so a failure shows what was listed instead.
        assertTrue(listed.getText().toString(), listed.getText().toString().contains("BGM CC"));
        // Cancelling the dialog leaves the snackbar, which askForBluetooth taps first.
        click(unbonded.getDialog().findViewById(R.id.cancel_btn));

        // With both permissions denied, the test expects 101 as PermissionActivity's result code.
        assertEquals(101, askForBluetooth(dashboard, PackageManager.PERMISSION_DENIED));
        // started drains every recorded start, so null here means no auto-connect start since the
        // unbond service's start was consumed.
        assertEquals(null, started(DeviceAutoConnectService.class));
        // From now on Android reports that a rationale should be shown for BLUETOOTH_CONNECT.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        // the app is closed and its message hides (Material holds a snackbar waiting behind one only weakly), then opened again
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The reference is replaced so that askForBluetooth acts on the new Dashboard instance and
        // not the destroyed one.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, askForBluetooth(dashboard, PackageManager.PERMISSION_GRANTED));
        // Only the newest matching start is returned; its component names the auto-connect
        // service.
        assertEquals(DeviceAutoConnectService.class.getName(), started(DeviceAutoConnectService.class).getComponent().getClassName());
    }

    /** The snackbar's Allow, the prompt's Allow, then PermissionActivity with the user's answer (Android's dialog); its result. */
    private int askForBluetooth(DashboardActivity dashboard, int answer) {
        // snackbar_action is Material's id for the snackbar's action button.
        click(dashboard.findViewById(com.google.android.material.R.id.snackbar_action));
        DialogFragment prompt = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG);
        // button1 is the platform id of an AlertDialog's positive button.
        click(prompt.getDialog().findViewById(android.R.id.button1));
        // The prompt's Allow must have started an activity for result; the same intent builds
        // PermissionActivity and later routes the result back.
        Intent request = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        // The grant is recorded before the callback, so a permission check inside the callback
        // already sees it.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(BLUETOOTH);
        // Android's own dialog is not shown; the callback gets the same answer for both
        // permissions.
        permissions.onRequestPermissionsResult(4, BLUETOOTH, new int[] {answer, answer});
        assertTrue(permissions.isFinishing());
        // receiveResult matches the result to the Dashboard's request by its intent.
        shadowOf(dashboard).receiveResult(request, shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(permissions).getResultCode();
    }

    /** The newest start of that service the app asked Android for, or null. */
    private Intent started(Class<?> service) {
        // A later match replaces an earlier one, so the newest start wins.
        Intent found = null;
        // Each call consumes every start recorded so far, so a second call sees only the starts
        // made after the first.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(next.getComponent().getClassName())) found = next;
        }
        return found;
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click lets dialogs, snackbars and activity starts the click posted take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
