/*
 * Pairs a simulated TalriNia pen through TalriNiaJobTest's helpers, imports its injections and
 * runs the queued work. It then opens the diary from the intent saved in notification 110. A tap
 * on an unconfirmed row opens the confirmation dialog, whose preparation field opens a picker; the
 * test clears the picker's filter, picks the second of five entries and confirms. Queued work is
 * run until the portal lists both insulin items with that preparation confirmed, and the portal's
 * device record is checked for the preparation and the pen's registration id. The portal and a
 * time server are started once for the class and stopped after it.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.rest;
import static com.prirorio.esysta.PortalTestSupport.row;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.stepper.sanofi.talrinia.TalriNiaJobTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.dialog.PreparationConfirmationDialog;
import app.dialog.PreparationDialog;
import devices.TalriNiaPen;

/**
 * Notification 110 of a paired TalriNia pen's imported injections opens the diary; a tap on
 * an unconfirmed row opens PreparationConfirmationDialog, where the user picks another
 * preparation and confirms. Both injections and the pen's device record (with its registration id, 2^31 or more) reach the
 * portal with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalTestSupport.RecordingJobScheduler.class, PortalTestSupport.LocationSettingsSatisfied.class})
public class PreparationConfirmationJobTest {

    // The preparation's display name, used both to check the picked list row and to compare the
    // portal's insulin items.
    private static final String GLARGINE = "Insulin glargine 100 U/ml";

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
    public void anotherPreparationConfirmedInTheDiaryReachesThePortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("talrinia@example.org", "Secret-123", ",\"glucose_unit\":\"mg/dl\"");
        PortalTestSupport.storeSignedIn(app, oauth);
        // 2708853862 exceeds Integer.MAX_VALUE (2147483647), so it comes back unchanged at the
        // portal only if every step keeps it as a long.
        TalriNiaPen pen = new TalriNiaPen("C0:FF:EE:00:50:05", 2708853862L); // a registration id of 2^31 or more
        TalriNiaJobTest.injectAndImport(pen, TalriNiaJobTest.pair(pen));
        runQueuedWork();

        // notification 110's target: the diary, with the two unconfirmed injections
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The diary is built from the Intent saved inside notification 110's content
        // PendingIntent, so it starts with whatever that notification carries.
        DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class,
                shadowOf(shadowOf(notifications).getNotification(110).contentIntent).getSavedIntent()).setup().get();
        RecyclerView timeline = diary.findViewById(R.id.recycler_view);
        // row looks for a timeline row by the text "?", and await polls until the timeline has
        // one; the click opens the confirmation dialog.
        click(await(() -> row(timeline, "?")));

        PreparationConfirmationDialog confirmation = (PreparationConfirmationDialog)
                diary.getSupportFragmentManager().findFragmentByTag(PreparationConfirmationDialog.TAG);
        click(confirmation.getDialog().findViewById(R.id.preparation_view));
        Dialog picker = ((PreparationDialog) diary.getSupportFragmentManager().findFragmentByTag(PreparationDialog.TAG)).getDialog();
        // Clearing the filter lets the list show all preparations; the await below expects five.
        click(picker.findViewById(R.id.clear));
        ListView preparations = picker.findViewById(android.R.id.list);
        // Once five items are listed, index 1 is taken, going by the sorted order noted; the next
        // assertion checks that row's text, so a change in order fails there instead of picking
        // another preparation.
        int glargine = await(() -> preparations.getCount() == 5 ? 1 : null); // sorted: Human insulin (regular), Insulin glargine 100 U/ml, ...
        View item = preparations.getAdapter().getView(glargine, null, preparations);
        assertEquals(GLARGINE, ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
        // The item's position serves as both position and id; idling the looper lets the choice
        // take effect before Confirm is pressed.
        preparations.performItemClick(item, glargine, glargine);
        shadowOf(Looper.getMainLooper()).idle();
        click(confirmation.getDialog().findViewById(R.id.confirm_btn));

        await(() -> {
            runQueuedWork();
            // Both of the pen's injections must come back with glargine and true; the JSON text of
            // a string keeps its quotes, so the expected entries carry them too.
            return insulin(oauth).equals(List.of("\"" + GLARGINE + "\" true", "\"" + GLARGINE + "\" true")) ? true : null;
        });
        // The portal's first device is read, and its insulin name, type and colour are joined with
        // spaces for one comparison.
        JsonObject device = rest("/app/devices/", oauth).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(GLARGINE + " basal pompadour", device.get("insulin_name").getAsString() + " "
                + device.get("insulin_type").getAsString() + " " + device.get("insulin_color").getAsString());
        // getAsLong reads the id as a long, so a value above 2^31 has to match exactly.
        assertEquals(2708853862L, device.getAsJsonObject("sanofi_talrinia_device").get("registration_id").getAsLong());
    }

    // Idling the main looper after the click lets the dialogs and fragment transactions it posted
    // run before the next lookup.
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The portal's insulin items: each one's preparation and whether it is confirmed. */
    private static List<String> insulin(JsonObject oauth) {
        List<String> items = new ArrayList<>();
        for (JsonElement item : rest("/data/diary/list?from=0", oauth).getAsJsonObject().getAsJsonArray("insulin")) {
            items.add(item.getAsJsonObject().get("insulin") + " " + item.getAsJsonObject().get("insulin_confirmed"));
        }
        return items;
    }
}
