/*
 * Lets the user change the insulin preparation of a logged insulin entry and carries that change
 * to stored records through the content provider. When the preparation changed and several
 * confirmed entries share the entry's device and mounting, save() shows a dialog instead of
 * saving, and the answer is handled in onDialogClickEvent. Item and device updates are queued in
 * the shared operations list. updateDeviceRecords applies the whole list as one batch, so it has
 * to run after updateInsulinRecords. Updated rows are marked PUT and PENDING for later transfer.
 */
package com.prirorio.esysta.ui;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.DevicesContract;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.data.EsystaContract.DevicesTalriniaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;

import app.dialog.OptionsDialog;
import app.events.DialogClickEvent;
import app.events.Duration;
import app.events.RetryCount;
import app.events.TypedText;
import app.events.Quantity;
import app.log.DateFormatter;
import app.log.DialogHelper;
import app.log.FloatFormatter;
import app.log.InsulinUtils;
import com.squareup.otto.Subscribe;
import app.sync.SyncRequests;

import java.util.ArrayList;
import java.util.Objects;

public class InsulinPreparationFragment extends InsulinInputFragment {
    /**
     * Created in onCreate; updateInsulinRecords adds to it and updateDeviceRecords sends
     * everything queued in one batch.
     */
    ArrayList<ContentProviderOperation> operations;

    private void updateDeviceRecords() {
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv = new ContentValues();
        String selection;
        String[] selectionArgs;
        // Finds the device by the entry's registration id and unique id; with no match nothing is
        // queued here, but operations already queued are still applied below.
        Cursor c = cr.query(DevicesTalriniaContract.CONTENT_URI, new String[] {"mounting_id", "device_id"}, "registration_id = ? AND unique_identifier = ?", new String[] {String.valueOf(insulin.getDeviceRegistrationId()), insulin.getDeviceUniqueId()}, null);
        if (c != null && c.moveToFirst()) {
            int deviceId = SanofiTalriNiaDevice.getDeviceIdFromCursor(c);
            int mountingId = SanofiTalriNiaDevice.getMountingIdFromCursor(c);
            int currentMountingId = insulin.getMountingId();
            c.close();
            // The device is only rewritten while it still holds the same mounting as this entry,
            // so an entry from an older mounting leaves the device alone.
            if(currentMountingId == mountingId) {
                Uri uri;
                uri = DevicesContract.CONTENT_URI;
                c = cr.query(uri, new String[]{"_id"}, "_id = ?", new String[]{String.valueOf(deviceId)}, null);
                if(c.moveToFirst()) {
                    cv.put("insulin_preparation", preparationName);
                    cv.put("insulin_color", colorName);
                    cv.put("insulin_type", typeName);
                    // Here the dose is looked up again from the new preparation name, not taken
                    // from the dosePerIncrement field.
                    cv.put("insulin_dose_per_increment", InsulinUtils.getDosePerIncrement(getActivity(), preparationName));
                    cv.put("rest_method", Device.RestMethod.PUT.name());
                    cv.put("transfer_state", Device.TransferState.PENDING.name());
                    selection = "_id = ?";
                    selectionArgs = new String[] {String.valueOf(deviceId)};
                    operations.add(ContentProviderOperation.newUpdate(uri).withSelection(selection, selectionArgs).withValues(cv).build());
                }
                c.close();
            }
        }
        // A failed batch is only printed and is not reported to the caller.
        if(operations.size() > 0) {
            try {
                cr.applyBatch("com.prirorio.esysta.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts confirmed entries of this device and mounting, sorted by event date so the first and
     * last rows give the date range. With more than one it shows the dialog and returns true,
     * which makes save() wait for the answer; with zero or one it returns false.
     */
    private boolean hasMultipleMountings() {
        ContentResolver cr = getActivity().getContentResolver();
        Cursor c = cr.query(ItemsContract.CONTENT_URI, new String[] {"event_date"}, "device_registration_id = ? AND device_unique_id = ? AND insulin_mounting_id = ? AND insulin_preparation_confirmed = ?", new String[] {String.valueOf(insulin.getDeviceRegistrationId()), insulin.getDeviceUniqueId(), String.valueOf(insulin.getMountingId()), "1"}, "event_date ASC, ble_sequence_number ASC, cloud_id ASC");
        long firstDate = 0, lastDate = 0;
        if(c.moveToFirst()) {
            firstDate = Item.getEventDateTimeInMillisFromCursor(c);
        }
        if(c.moveToLast()) {
            lastDate = Item.getEventDateTimeInMillisFromCursor(c);
        }
        int count = c.getCount();
        c.close();
        if(count > 1) {
            showMountingIdDialog(count, firstDate, lastDate);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Event id 100 is the value onDialogClickEvent matches to handle this dialog's buttons.
     */
    private void showMountingIdDialog(int count, long firstDate, long lastDate) {
        OptionsDialog dialog = new OptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("title_id", R.string.mounting_id_dialog_title);
        arguments.putString("message_string", String.format(getString(R.string.mounting_id_dialog_text_plural), String.valueOf(count), DateFormatter.format(getActivity(), firstDate), DateFormatter.format(getActivity(), lastDate)));
        arguments.putString("positive_button_string", String.format(getString(R.string.mounting_id_dialog_btn_positive), String.valueOf(count)));
        arguments.putInt("negative_button_id", R.string.mounting_id_dialog_btn_negative);
        arguments.putInt("click_event_id", 100);
        dialog.setArguments(arguments);
        dialog.setCancelable(true);
        DialogHelper.showDialog(getFragmentManager(), dialog, OptionsDialog.TAG);
    }

    @Override
    void save() {
        if(!TextUtils.equals(originalPreparation, preparationName)) {
            // When the dialog was shown, nothing is saved here; saving happens once a button is
            // pressed.
            if(!hasMultipleMountings()) {
                super.save();
                // valid is set by the superclass save. On this path only the device row follows
                // the new preparation, and other entries keep theirs.
                if(valid) {
                    updateDeviceRecords();
                }
            }
        } else {
            super.save();
        }
    }

    /**
     * Queues one update per confirmed entry of this device and mounting but applies nothing
     * itself; updateDeviceRecords sends the batch.
     */
    private void updateInsulinRecords() {
        ContentResolver cr = getActivity().getContentResolver();
        String selection = "device_registration_id = ? AND device_unique_id = ? AND insulin_mounting_id = ? AND insulin_preparation_confirmed = ?";
        String[] selectionArgs = new String[] {String.valueOf(insulin.getDeviceRegistrationId()), insulin.getDeviceUniqueId(), String.valueOf(insulin.getMountingId()), "1"};
        Cursor c = cr.query(ItemsContract.CONTENT_URI, new String[] {"insulin_raw_increments", "value_manually_changed", "_id"}, selection, selectionArgs, null);
        ContentValues cv = new ContentValues();
        long itemId;
        Float rawIncrements;
        boolean valueManuallyChanged;
        while (c.moveToNext()) {
            itemId = Item.getIdFromCursor(c);
            valueManuallyChanged = Item.getValueManuallyChangedFromCursor(c);
            rawIncrements = Insulin.getRawIncrementsFromCursor(c);
            selection = "_id = ?";
            selectionArgs = new String[] {String.valueOf(itemId)};
            // A value is recalculated only if the user never edited it and raw increments exist,
            // e.g. 12 increments at a dose of 0.5 give 6.
            if(!valueManuallyChanged && rawIncrements != null) {
                cv.put("insulin_value", rawIncrements * dosePerIncrement);
            }
            cv.put("insulin_preparation", preparationName);
            cv.put("insulin_color", colorName);
            cv.put("insulin_type", typeName);
            cv.put("insulin_dose_per_increment", dosePerIncrement);
            cv.put("rest_method", Item.RestMethod.PUT.name());
            cv.put("transfer_state", Item.TransferState.PENDING.name());
            operations.add(ContentProviderOperation.newUpdate(ItemsContract.CONTENT_URI).withSelection(selection, selectionArgs).withValues(cv).build());
            // Clearing per row stops one entry's insulin_value from being written into a later
            // entry that skips the recalculation.
            cv.clear();
        }
        c.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        operations = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The color follows the preparation in onPreparationClickEvent instead of being picked.
        typeView.setEnabled(false);
        colorView.setEnabled(false);
        return view;
    }

    @Override
    @Subscribe
    public void onPreparationClickEvent(TypedText event) {
        // Read before the superclass handles the click, so the check below uses the state from
        // before this selection.
        boolean valueManuallyChanged = this.valueManuallyChanged;
        super.onPreparationClickEvent(event);
        Float value = null;
        try {
            value = FloatFormatter.parse(this.valueView.getText().toString());
        } catch (Exception e) {
            // an unparsable input leaves the value null
        }
        Float newCalculatedValue = null;
        if(rawIncrements != null) {
            newCalculatedValue = rawIncrements * dosePerIncrement;
        }
        // newCalculatedValue uses the old dose, since dosePerIncrement is replaced only below. The
        // flag is true if the value was edited before, or if the field no longer equals raw
        // increments times that dose; Objects.equals treats two nulls as equal.
        boolean valueWasNotManuallyChanged = valueManuallyChanged || !Objects.equals(newCalculatedValue, value);
        selectColor(InsulinUtils.getColor(getActivity(), preparationName));
        dosePerIncrement = InsulinUtils.getDosePerIncrement(getActivity(), preparationName);
        // The field is recalculated only when it still showed the calculated amount, e.g. 10
        // increments shown as 10 at dose 1 become 5 at dose 0.5.
        if(this.value != null && !valueWasNotManuallyChanged) {
            this.valueView.setText(FloatFormatter.format(rawIncrements * dosePerIncrement));
        }
    }

    @Override
    @Subscribe
    public void onColorClickEvent(Duration event) {
        super.onColorClickEvent(event);
    }

    @Override
    @Subscribe
    public void onTypeClickEvent(Quantity event) {
        super.onTypeClickEvent(event);
    }

    @Override
    @Subscribe
    public void onPrimingCLickEvent(RetryCount event) {
        super.onPrimingCLickEvent(event);
    }

    @Subscribe
    public void onDialogClickEvent(DialogClickEvent event) {
        if(event.getClickEventId() == 100) {
            switch (event.getWhich()) {
                case Dialog.BUTTON_POSITIVE:
                    // Positive: saves this entry, and if it is valid, queues every confirmed entry
                    // of the mounting and then the device. It applies them together and then
                    // requests a sync.
                    super.save();
                    if(valid) {
                        updateInsulinRecords();
                        updateDeviceRecords();
                        SyncRequests.performSync(getActivity());
                        SyncRequests.syncConnectedDevices(getActivity());
                    }
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    // Negative: only this entry is saved with the new preparation.
                    super.save();
                    break;
            }
        }
    }
}
