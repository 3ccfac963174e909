package com.prirorio.esysta.stepper.ralnenex;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.ui.AddDeviceActivity;
import com.prirorio.esysta.ui.RalneNexActivity;

import devices.RalneNexPen;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A signed-in user with a glucose meter adds a RalneNex pen: Add device, RalneNex, colour, type
 * and preparation; the NFC steps read the pen stand-in twice (the found pen is registered, then its
 * dose log read), which leaves a POST/PENDING devices row and the doses as insulin rows, and
 * SyncService's work brings them to the portal stand-in. Then the pen's own screen reads the
 * registered pen again: only its new dose is added.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalTestSupport.RecordingJobScheduler.class, PortalTestSupport.PenIsoDep.class})
public class RalneNexJobTest {

    private static final long SYSTEM_ID = 0x0014650041A2B3C4L;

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
    public void theStepperRegistersAndReadsThePenAndItsScreenReadsItAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("pen@example.org", "Secret-123", "");
        PortalTestSupport.storeSignedIn(app, oauth);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Without a connect voucher (the portal stand-in refuses every one) the app takes a new pen
        // from a user who has a device already.
        ContentValues meter = new ContentValues();
        meter.put("product", Device.Product.GENERIC_BGM.name());
        meter.put("serial_number", "meter-1");
        meter.put("rest_method", "GET");
        meter.put("transfer_state", "COMPLETE");
        app.getContentResolver().insert(DevicesContract.CONTENT_URI, meter);
        RalneNexPen pen = new RalneNexPen(SYSTEM_ID, "01.08.01",
                new RalneNexPen.Dose(new GregorianCalendar(2024, 4, 2, 7, 30, 0), 6.5),
                new RalneNexPen.Dose(new GregorianCalendar(2024, 4, 2, 21, 15, 0), 18));

        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        click(add.findViewById(R.id.recycler_view), Device.Product.RALNENEX.ordinal());
        Intent started = shadowOf(add).getNextStartedActivity();
        RalneNexStepper stepper = Robolectric.buildActivity(RalneNexStepper.class, started).setup().get();

        click(stepper.findViewById(R.id.ralnenex_recycler_view), 0); // silver
        stepper.findViewById(R.id.btn_next).performClick();
        stepper.findViewById(R.id.type_view).performClick();
        dialog(stepper, -1).getListView().performItemClick(null, 0, 0); // rapid-acting
        idle();
        stepper.findViewById(R.id.preparation_view).performClick();
        ListView preparations = dialog(stepper, -1).findViewById(android.R.id.list);
        preparations.performItemClick(preparations.getAdapter().getView(0, null, preparations), 0, 0);
        idle();
        stepper.findViewById(R.id.btn_next).performClick();

        pen.touch(app).join();
        await(() -> dialog(stepper, 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewPager steps = stepper.findViewById(R.id.view_pager);
        await(() -> steps.getCurrentItem() == 3 ? steps : null);
        pen.touch(app).join();
        String[] device = await(() -> row(app, "product = 'RALNENEX'", "_id", "serial_number", "address", "model",
                "insulin_color", "insulin_type", "insulin_preparation", "rest_method", "transfer_state"));
        assertEquals(List.of(String.valueOf(SYSTEM_ID), "RalneNex", "SILVER", "RAPID", "Faster insulin aspart", "POST", "PENDING"),
                List.of(device).subList(2, 9));
        assertEquals(List.of("6.5", "18.0"), await(() -> doses(app, device[1], 2)));
        await(() -> steps.getCurrentItem() == 4 ? steps : null);
        PortalTestSupport.doneWithNoDialog(stepper);

        // SyncService's work: each round uploads one item and queues the next
        await(() -> {
            PortalTestSupport.runQueuedWork();
            return row(app, "transfer_state != 'COMPLETE'", "_id") == null && doses(app, device[1], 0) != null ? true : null;
        });
        String bearer = "Bearer " + oauth.get("access_token").getAsString();
        JsonArray devices = call("GET", "/api/v2/app/devices/", bearer, null).getAsJsonArray();
        assertEquals(1, devices.size());
        assertEquals(device[1], devices.get(0).getAsJsonObject().get("serial_number").getAsString());
        assertEquals(2, call("GET", "/api/v2/data/diary/list?from=0", bearer, null).getAsJsonObject().getAsJsonArray("insulin").size());

        // The registered pen, read again from its screen, adds only its new dose
        pen.inject(new RalneNexPen.Dose(new GregorianCalendar(2024, 4, 3, 7, 0, 0), 7));
        RalneNexActivity screen = Robolectric.buildActivity(RalneNexActivity.class, new Intent(app, RalneNexActivity.class)
                .setData(ContentUris.withAppendedId(DevicesContract.CONTENT_URI, Long.parseLong(device[0])))).setup().get();
        screen.findViewById(R.id.fab).performClick();
        pen.touch(app).join();
        assertEquals(List.of("6.5", "18.0", "7.0"), await(() -> doses(app, device[1], 3)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The dialog of the shown dialog fragment with that click event id (-1: none), or null. */
    private static AlertDialog dialog(FragmentActivity screen, int clickEventId) {
        idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getArguments() != null
                    && f.getArguments().getInt("click_event_id", -1) == clickEventId) {
                return (AlertDialog) ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    /** The columns of the only devices row that matches, or null while there is none. */
    private static String[] row(Context ctx, String where, String... columns) {
        try (Cursor c = ctx.getContentResolver().query(DevicesContract.CONTENT_URI, columns, where, null, null)) {
            if (!c.moveToFirst()) return null;
            assertEquals(1, c.getCount());
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = c.getString(i);
            return values;
        }
    }

    /**
     * The insulin values of the pen's rows by event date, once there are that many (0: once all of
     * them are uploaded), else null; every row is a locked POST.
     */
    private static List<String> doses(Context ctx, String serial, int count) {
        List<String> values = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(ItemsContract.CONTENT_URI, new String[] {"insulin_value", "transfer_state"},
                "device_serial_number = ? AND kind = 'INSULIN' AND rest_method = 'POST' AND locked = 1", new String[] {serial}, "event_date")) {
            while (c.moveToNext()) {
                if (count == 0 && !"COMPLETE".equals(c.getString(1))) return null;
                values.add(String.valueOf(c.getFloat(0)));
            }
        }
        return count == 0 || values.size() == count ? values : null;
    }
}
