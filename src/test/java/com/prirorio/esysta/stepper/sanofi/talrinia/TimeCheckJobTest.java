/*
 * Drives the add-device flow twice from one AddDeviceActivity and checks which dialog the TalriNia
 * stepper leaves behind after its time check. The first pass puts the time server 3 s off and the
 * second 5 min off. openTalriNia picks the TalriNia row, confirms the charge hint and builds the
 * stepper from the intent that Robolectric recorded. timeCheckDialog polls the stepper's fragments
 * until the checking dialog is gone or has been replaced. One time server serves the whole class,
 * so each pass sets its offset before it opens the stepper.
 */
package com.prirorio.esysta.stepper.sanofi.talrinia;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.timeServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.ui.AddDeviceActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.OptionsDialog;
import app.log.AppContext;

/**
 * The TalriNia setup's first step checks the phone's clock against the time server (the
 * stand-in): within a minute the step goes on with no dialog, 5 minutes off it asks the user.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeCheckJobTest {

    @BeforeClass
    public static void startTimeServer() throws Exception {
        PortalTestSupport.startTimeServer();
    }

    @AfterClass
    public static void stopTimeServer() {
        PortalTestSupport.stopTimeServer();
    }

    @Test
    public void theStepGoesOnWithinAMinuteAndAsksTheUserFiveMinutesOff() throws Exception {
        AddDeviceActivity addDevice = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();

        // The offsets are in milliseconds, so 3000 is 3 seconds, inside the one-minute tolerance.
        timeServer.setOffset(3000);
        assertNull(timeCheckDialog(openTalriNia(addDevice)));

        // 5 × 60 × 1000 = 300000 ms, five minutes. The same AddDeviceActivity opens a second,
        // fresh stepper.
        timeServer.setOffset(5 * 60 * 1000);
        OptionsDialog dialog = timeCheckDialog(openTalriNia(addDevice));
        assertEquals(R.string.time_check_notification_title, dialog.getArguments().getInt("title_id"));
        assertEquals(R.string.dialog_msg_time_mismatch, dialog.getArguments().getInt("message_id"));
    }

    /** Add device -> TalriNia, OK on the charge hint: the stepper on its preparation step. */
    private static TalriNiaStepper openTalriNia(AddDeviceActivity addDevice) throws Exception {
        RecyclerView list = addDevice.findViewById(R.id.recycler_view);
        // Adapter positions are taken to follow the order of getSupportedDevices, so indexOf gives
        // the TalriNia row's position.
        int position = AppContext.getSupportedDevices().stream().map(Device::getProduct).toList().indexOf(Device.Product.TALRINIA);
        // A RecyclerView binds holders only for positions on screen, so without the scroll the
        // lookup below keeps returning null.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position)).itemView.performClick();
        OptionsDialog hint = await(() -> (OptionsDialog) addDevice.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG));
        // Other dialogs share the OptionsDialog tag, so view_id tells the charge hint apart from
        // them.
        assertEquals(R.layout.dialog_talrinia_charge_hint, hint.getArguments().getInt("view_id"));
        ((AlertDialog) hint.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // stepper from that intent itself.
        Intent stepper = await(() -> shadowOf(addDevice).getNextStartedActivity());
        return Robolectric.buildActivity(TalriNiaStepper.class, stepper).setup().get();
    }

    /** Waits until the "Checking the time" dialog is gone: the dialog shown then, or null. */
    private static OptionsDialog timeCheckDialog(TalriNiaStepper stepper) throws Exception {
        Object shown = await(() -> {
            Fragment f = stepper.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG);
            // await waits while it gets null. The stepper is returned as a non-null marker for "no
            // dialog", which ends the wait. Null keeps waiting while the checking dialog is up,
            // and any other dialog is returned.
            return f == null ? stepper : f.getArguments().getInt("title_id") == R.string.dialog_title_time_check ? null : f;
        });
        // The marker turns back into null, so callers see only an OptionsDialog or null.
        return shown instanceof OptionsDialog dialog ? dialog : null;
    }
}
