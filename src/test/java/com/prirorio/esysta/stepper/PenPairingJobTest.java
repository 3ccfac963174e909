/*
 * Pairs simulated Bluetooth insulin pens through the add-device wizard and checks the rows and
 * portal data they produce, plus two edits of the preparation picker. The BT pen test chooses a
 * colour and then shares pairAndImport with the generic pen test. That helper picks type and
 * preparation, presses Next up to the scan step, taps the advertising pen and ends the wizard on
 * Done. The BT pen test then runs queued sync work until every row is COMPLETE and reads the
 * portal. Another test registers a pen on the portal first, pulls it down through bonded-device
 * sync and edits it from My devices. GlucoseMeterJobTest reuses open, click and found from here.
 */
package com.prirorio.esysta.stepper;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static com.prirorio.esysta.PortalTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.stepper.esysta.pen.EsystaPenStepper;
import com.prirorio.esysta.stepper.generic.pen.GenericPenStepper;
import com.prirorio.esysta.ui.AddDeviceActivity;
import com.prirorio.esysta.ui.EsystaBtPenActivity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import app.dialog.ItemListDialog;
import app.dialog.ModeSelectDialog;
import app.dialog.PreparationDialog;
import app.sync.SyncRequests;
import devices.InsulinPen;

/**
 * Add device, a Bluetooth pen, its insulin (and for the BT Pen its colour), the scan step finds
 * the advertising pen and a tap pairs it; its doses become locked insulin rows beside a POST/PENDING
 * devices row with the pen's settings, and SyncService's work brings both to the portal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalTestSupport.RecordingJobScheduler.class, PortalTestSupport.LocationSettingsSatisfied.class})
public class PenPairingJobTest {

    // Both pen tests import these two doses, so IMPORTED describes the item rows after either
    // test.
    private static final GregorianCalendar MORNING = new GregorianCalendar(2024, 4, 2, 7, 30, 0);
    private static final GregorianCalendar NOON = new GregorianCalendar(2024, 4, 2, 12, 15, 20);
    // Columns for rows(), which joins each row's values with spaces in this order.
    private static final String DOSES = "kind, event_date, insulin_value, insulin_temperature_value, ble_sequence_number, locked, rest_method";
    // The first dose (6f units at 21.5 degrees) prints as 6 in the row, and the second prints as
    // 4.5 with temperature 22.
    private static final List<String> IMPORTED = List.of("INSULIN " + MORNING.getTimeInMillis() + " 6 21.5 1 1 POST",
            "INSULIN " + NOON.getTimeInMillis() + " 4.5 22 2 1 POST");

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
    public void aBtPenBringsItsDosesToTheDiaryAndThePortal() throws Exception {
        JsonObject oauth = signedInWithBluetoothOn("bt-pen@example.org");
        LinearStepper stepper = open(Device.Product.PRIRORIO_ESYSTA_BT_PEN, EsystaPenStepper.class);
        // The BT pen's colour is picked in a list dialog that the colour view opens.
        click(stepper.findViewById(R.id.color_view));
        list(stepper, ItemListDialog.TAG).performItemClick(null, 3, 3); // Blue
        // Three Next presses reach the scan step for the BT pen, against two for the generic pen,
        // whose wizard has no colour step.
        pairAndImport(stepper, new InsulinPen(InsulinPen.Kind.BT_PEN, "00:80:25:10:20:30", "BT Pen 4711", doses()), 3);

        // insulin_color BLUE comes from the fourth list item; RAPID and the preparation come from
        // pairAndImport.
        assertEquals(List.of("POST PENDING BLUE RAPID Insulin aspart 00:80:25:10:20:30"), rows(DevicesContract.CONTENT_URI,
                "rest_method, transfer_state, insulin_color, insulin_type, insulin_preparation, serial_number"));
        assertEquals(IMPORTED, rows(ItemsContract.CONTENT_URI, DOSES));

        // JobScheduler's part, until all is sent: each PERFORM_SYNC round sends one item and queues the next
        await(() -> {
            PortalTestSupport.runQueuedWork();
            return List.of("COMPLETE", "COMPLETE").equals(rows(ItemsContract.CONTENT_URI, "transfer_state"))
                    && List.of("COMPLETE").equals(rows(DevicesContract.CONTENT_URI, "transfer_state")) ? true : null;
        });
        String bearer = "Bearer " + oauth.get("access_token").getAsString();
        JsonObject pen = call("GET", "/api/v2/app/devices/", bearer, null).getAsJsonArray().get(0).getAsJsonObject();
        // The portal reports the colour and type in lower case (blue, rapid) while the local row
        // holds BLUE and RAPID.
        assertEquals("PRIRORIO_ESYSTA_BT_PEN blue rapid Insulin aspart", pen.get("product").getAsString() + " "
                + pen.get("insulin_color").getAsString() + " " + pen.get("insulin_type").getAsString() + " "
                + pen.get("insulin_name").getAsString());
        List<String> onPortal = new ArrayList<>();
        // The portal lists doses under "insulin"; the 6f dose comes back as 6.0.
        for (var dose : call("GET", "/api/v2/data/diary/list?from=0", bearer, null).getAsJsonObject().getAsJsonArray("insulin")) {
            onPortal.add(dose.getAsJsonObject().get("event_datetime") + " " + dose.getAsJsonObject().get("value"));
        }
        onPortal.sort(null);
        assertEquals(List.of(MORNING.getTimeInMillis() / 1000 + " 6.0", NOON.getTimeInMillis() / 1000 + " 4.5"), onPortal);
    }

    /** The generic pen is found by its advertised service, is left by the app, and has no colour to pick. */
    @Test
    public void aGenericPenBringsItsDosesToTheDiary() throws Exception {
        signedInWithBluetoothOn("generic-pen@example.org");
        LinearStepper stepper = open(Device.Product.GENERIC_PEN, GenericPenStepper.class);
        pairAndImport(stepper, new InsulinPen(InsulinPen.Kind.GENERIC, "00:80:25:40:50:60", "Pen 0815", doses()), 2);

        // Without a colour step the generic pen's row keeps insulin_color NONE.
        assertEquals(List.of("POST PENDING NONE RAPID Insulin aspart 00:80:25:40:50:60"), rows(DevicesContract.CONTENT_URI,
                "rest_method, transfer_state, insulin_color, insulin_type, insulin_preparation, serial_number"));
        assertEquals(IMPORTED, rows(ItemsContract.CONTENT_URI, DOSES));
    }

    /** A BT pen that the portal knows without a colour or insulin type opens, takes another preparation and is saved. */
    @Test
    public void aBtPenWithoutColourAndTypeIsEditedAndSaved() throws Exception {
        JsonObject oauth = signedInWithBluetoothOn("bt-pen-none@example.org");
        // The pen is created directly on the portal, with colour and type none, before the app
        // knows it.
        call("POST", "/api/v2/app/devices/", "Bearer " + oauth.get("access_token").getAsString(), "{\"product\":\"PRIRORIO_ESYSTA_BT_PEN\","
                + "\"kind\":\"INSULIN_PEN\",\"type\":\"ble\",\"serial_number\":\"00:80:25:70:80:90\",\"address\":\"00:80:25:70:80:90\","
                + "\"insulin_color\":\"none\",\"insulin_type\":\"none\",\"insulin_name\":\"Insulin aspart\"}");
        // Bonded-device sync is requested, and queued work runs until the portal's pen appears as
        // a local devices row.
        SyncRequests.requestBondedDevices(app);
        await(() -> { // JobScheduler's part
            PortalTestSupport.runQueuedWork();
            return rows(DevicesContract.CONTENT_URI, "_id").isEmpty() ? null : true;
        });

        MyDevicesActivity myDevices = Robolectric.buildActivity(MyDevicesActivity.class).setup().get();
        RecyclerView list = myDevices.findViewById(R.id.recycler_view);
        // The first My devices row is this pen, the only device of this user; its click starts the
        // pen's screen, which is built from the captured intent.
        click(await(() -> list.getChildCount() > 0 ? list.getChildAt(0) : null));
        EsystaBtPenActivity pen = Robolectric.buildActivity(EsystaBtPenActivity.class, shadowOf(myDevices).getNextStartedActivity()).setup().get();
        click(pen.findViewById(R.id.preparation_view));
        AlertDialog preparation = (AlertDialog) ((DialogFragment) pen.getSupportFragmentManager().findFragmentByTag(PreparationDialog.TAG)).getDialog();
        ((EditText) preparation.findViewById(R.id.key_back_edit_text)).setText("My insulin");
        click(preparation.findViewById(R.id.up));
        // Saving finishes the screen and leaves the row to be PUT.
        shadowOf(pen).clickMenuItem(R.id.menu_save);

        assertTrue(pen.isFinishing());
        // Colour and type stay NONE as the portal sent them, and only the preparation changes.
        assertEquals(List.of("PUT PENDING NONE NONE My insulin"), rows(DevicesContract.CONTENT_URI,
                "rest_method, transfer_state, insulin_color, insulin_type, insulin_preparation"));
    }

    /** Cancelling the preparation picker, as a touch outside it does, removes it from the screen's fragments. */
    @Test
    public void aCancelledPreparationPickerIsGone() throws Exception {
        signedInWithBluetoothOn("bt-pen-cancel@example.org");
        LinearStepper stepper = open(Device.Product.PRIRORIO_ESYSTA_BT_PEN, EsystaPenStepper.class);
        click(stepper.findViewById(R.id.preparation_view));
        // Cancelling the picker's dialog, as a touch outside it does, is what should remove its
        // fragment.
        dialog(stepper, PreparationDialog.TAG).getDialog().cancel();
        // The fragment removal is posted, so the main looper must run before the lookup sees it
        // gone.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(dialog(stepper, PreparationDialog.TAG));
    }

    private static InsulinPen.Dose[] doses() {
        // Sequence numbers 1 and 2, units and temperatures match IMPORTED.
        return new InsulinPen.Dose[] {new InsulinPen.Dose(1, MORNING, 6f, 21.5f), new InsulinPen.Dose(2, NOON, 4.5f, 22f)};
    }

    // Signs in a new account, grants the Bluetooth and location permissions and turns the adapter
    // on; the OAuth response is returned for its access token.
    private JsonObject signedInWithBluetoothOn(String email) throws Exception {
        JsonObject oauth = PortalTestSupport.fullAccess(email, "Secret-123", "");
        PortalTestSupport.storeSignedIn(app, oauth);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return oauth;
    }

    /** Add device, then the product's row: its stepper. */
    static LinearStepper open(Device.Product product, Class<? extends LinearStepper> stepper) {
        // The Add device list's adapter positions are taken to follow the order of Device.Product,
        // so ordinal() picks the product's row.
        Activity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        RecyclerView products = add.findViewById(R.id.recycler_view);
        // Scrolling first makes RecyclerView lay out the row, so findViewHolderForAdapterPosition
        // returns it instead of null.
        products.scrollToPosition(product.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        click(products.findViewHolderForAdapterPosition(product.ordinal()).itemView);
        // The row's click starts the stepper, which Robolectric builds from the captured intent.
        return Robolectric.buildActivity(stepper, shadowOf(add).getNextStartedActivity()).setup().get();
    }

    /** Rapid-acting insulin aspart, Next to the scan step, the pen advertising, a tap on it, until the last step, whose Done ends the wizard. */
    private void pairAndImport(LinearStepper stepper, InsulinPen pen, int nexts) throws Exception {
        click(stepper.findViewById(R.id.type_view));
        // Item 0 of the type list is rapid-acting, which both pen tests assert as RAPID.
        list(stepper, ModeSelectDialog.TAG).performItemClick(null, 0, 0);
        click(stepper.findViewById(R.id.preparation_view));
        AlertDialog preparation = (AlertDialog) dialog(stepper, PreparationDialog.TAG).getDialog();
        ((EditText) preparation.findViewById(R.id.key_back_edit_text)).setText("Insulin aspart");
        click(preparation.findViewById(R.id.up));
        // The pen advertises before the Next presses, so the scan finds it once its step starts.
        pen.advertise();
        // nexts must be the exact number of steps before the scan step: with fewer the scan never
        // starts, and with more the wizard leaves that step.
        for (int i = 0; i < nexts; i++) {
            click(stepper.findViewById(R.id.btn_next));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the scan step starts its check
        // The scan list is matched by the pen's advertised name.
        click(await(() -> found(stepper.findViewById(R.id.recycler_view), pen.device().getName())));
        await(() -> app.getString(R.string.btn_done).contentEquals(((Button) stepper.findViewById(R.id.btn_next)).getText()) ? true : null);
        PortalTestSupport.doneWithNoDialog(stepper);
    }

    static void click(View view) {
        // Idling after each click lets posted work such as dialog fragment transactions finish
        // before the next lookup.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(LinearStepper stepper, String tag) {
        // Returns null when no fragment has that tag, as the cancelled-picker test expects.
        return (DialogFragment) stepper.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static android.widget.ListView list(LinearStepper stepper, String tag) {
        // Fails with a NullPointerException when no dialog with that tag is shown.
        return ((AlertDialog) dialog(stepper, tag).getDialog()).getListView();
    }

    /** The scan list's row of that device, or null. */
    static View found(RecyclerView scan, String name) {
        // Only rows laid out on screen are children, so a device scrolled out of view is not
        // found; the null then keeps await polling.
        for (int i = 0; i < scan.getChildCount(); i++) {
            TextView label = scan.getChildAt(i).findViewById(R.id.text);
            if (label != null && name.contentEquals(label.getText())) return scan.getChildAt(i);
        }
        return null;
    }
}
