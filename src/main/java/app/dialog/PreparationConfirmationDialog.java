/*
 * Lets the user confirm or change the insulin preparation recorded for one device mounting, then
 * writes that choice into local storage and starts a sync. onCreateDialog reads six strings from
 * the arguments and fills the dialog's fields. Tapping the preparation row opens a
 * PreparationDialog, and the pick comes back as a TypedText event through the bus that is
 * registered in onStart and unregistered in onStop. On confirm, the mounting's unconfirmed items
 * are updated in one batch, the unconfirmed-injection notification is refreshed, the device record
 * is updated, and sync and auto-connect are started before the dialog closes.
 */
package app.dialog;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.ui.TalriNiaActivity;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import app.events.TypedText;
import app.log.DialogHelper;
import app.log.InsulinUtils;
import app.sync.SyncRequests;
import com.squareup.otto.Subscribe;

/**
 * The insulin fields (preparation, type, color, dose per increment) are set in onCreateDialog, may
 * be changed by onPreparationClickEvent, and are read by both write methods on confirm.
 */
public class PreparationConfirmationDialog extends OptionsDialog implements View.OnClickListener {

    public static final String TAG = "x";

    private int noneColor;
    private int greenColor;
    private int yellowColor;
    private int redColor;
    private int blueColor;
    private int whiteColor;
    private int blackColor;
    private int greyColor;
    private int palmTreeColor;
    private int camelRedColor;
    private int cosmicCobaltColor;
    private int pompadourColor;
    private int burningCoalsColor;
    private int oldPruneColor;

    private ImageView colorIcon;
    private MaterialEditText preparationField;

    private Insulin.Color insulinColor;
    private Insulin.Type insulinType;
    private String insulinPreparation;

    private String uniqueIdentifier;
    private String registrationId;
    private String mountingId;
    private Device.Product deviceProduct;

    /**
     * Integer.MIN_VALUE marks an index that has not been set yet; showPreparationPicker leaves out
     * the type argument while insulinTypeIndex still holds it.
     */
    private int colorIndex = Integer.MIN_VALUE;
    private int insulinTypeIndex = Integer.MIN_VALUE;

    private NotificationManager notificationManager;
    /**
     * Recomputed whenever the preparation changes, so the dose written on confirm always matches
     * the preparation being saved.
     */
    private Float dosePerIncrement;

    private void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Passes the current name and, if known, the type index to the picker. RALNENEX adds its own
     * flag, TALRINIA sets the sanofi flag and turns free input off, and any other product gets
     * only the name, the type and the manual flag.
     */
    private void showPreparationPicker() {
        PreparationDialog dialog = new PreparationDialog();
        Bundle savedData = new Bundle();
        savedData.putCharSequence("name", insulinPreparation);
        if (insulinTypeIndex != Integer.MIN_VALUE) {
            savedData.putInt("type", insulinTypeIndex);
        }
        savedData.putBoolean("manual", true);
        if (deviceProduct.equals(Device.Product.RALNENEX)) {
            savedData.putBoolean("ralnenex", true);
        } else if (deviceProduct.equals(Device.Product.TALRINIA)) {
            savedData.putBoolean("sanofi", true);
            savedData.putBoolean("enable_free_input", false);
        }
        dialog.setArguments(savedData);
        DialogHelper.showDialog(getFragmentManager(), dialog, PreparationDialog.TAG);
    }

    private void updateColorIcon(String insulinName) {
        // Maps the preparation name to an Insulin.Color ordinal. Each branch stores the matching
        // enum and tints the icon with the color resolved in onCreateDialog. An index that matches
        // none of the listed ordinals falls through to NONE, so insulinColor is set on every path.
        colorIndex = InsulinUtils.getColorIndex(getContext(), insulinName);

        if (colorIndex == Insulin.Color.BLUE.ordinal()) {
            insulinColor = Insulin.Color.BLUE;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(blueColor));
        } else if (colorIndex == Insulin.Color.RED.ordinal()) {
            insulinColor = Insulin.Color.RED;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(redColor));
        } else if (colorIndex == Insulin.Color.GREEN.ordinal()) {
            insulinColor = Insulin.Color.GREEN;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(greenColor));
        } else if (colorIndex == Insulin.Color.YELLOW.ordinal()) {
            insulinColor = Insulin.Color.YELLOW;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(yellowColor));
        } else if (colorIndex == Insulin.Color.PALM_TREE.ordinal()) {
            insulinColor = Insulin.Color.PALM_TREE;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(palmTreeColor));
        } else if (colorIndex == Insulin.Color.CAMEL_RED.ordinal()) {
            insulinColor = Insulin.Color.CAMEL_RED;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(camelRedColor));
        } else if (colorIndex == Insulin.Color.COSMIC_COBALT.ordinal()) {
            insulinColor = Insulin.Color.COSMIC_COBALT;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(cosmicCobaltColor));
        } else if (colorIndex == Insulin.Color.POMPADOUR.ordinal()) {
            insulinColor = Insulin.Color.POMPADOUR;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(pompadourColor));
        } else if (colorIndex == Insulin.Color.BURNING_COALS.ordinal()) {
            insulinColor = Insulin.Color.BURNING_COALS;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(burningCoalsColor));
        } else if (colorIndex == Insulin.Color.OLD_PRUNE.ordinal()) {
            insulinColor = Insulin.Color.OLD_PRUNE;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(oldPruneColor));
        } else {
            insulinColor = Insulin.Color.NONE;
            ImageViewCompat.setImageTintList(colorIcon, ColorStateList.valueOf(noneColor));
        }
    }

    /**
     * Looks up the TalriNia row by registration and unique id. Only a larger mounting id is
     * stored, and then the linked device's insulin fields are rewritten and queued as a PENDING
     * PUT.
     */
    private void updateDeviceRecord() {
        ContentResolver contentResolver = getContext().getContentResolver();
        ContentValues contentValues = new ContentValues();

        Uri uri = EsystaContract.DevicesTalriniaContract.CONTENT_URI;
        String[] projection = {"mounting_id", "device_id"};
        String selection = "registration_id = ? AND unique_identifier = ?";
        String[] selectionArgs = new String[]{registrationId, uniqueIdentifier};
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            int deviceId = SanofiTalriNiaDevice.getDeviceIdFromCursor(cursor);
            int dbMountingId = SanofiTalriNiaDevice.getMountingIdFromCursor(cursor);
            // mountingId arrives as a string argument, and a non-numeric value makes parseInt
            // throw NumberFormatException. Example: a stored 3 and an argument "4" pass the check
            // below, while "3" or lower leaves both tables untouched.
            int mountingId = Integer.parseInt(this.mountingId);
            cursor.close();

            // Only a newer mounting updates the stored device record
            if (mountingId > dbMountingId) {
                contentValues.put("mounting_id", mountingId);
                contentResolver.update(uri, contentValues, selection, selectionArgs);
                // Cleared so that mounting_id is not carried into the devices-table update.
                contentValues.clear();

                // deviceId read from the TalriNia row is the key of the devices row.
                uri = EsystaContract.DevicesContract.CONTENT_URI;
                projection = new String[]{"_id"};
                selection = "_id = ?";
                selectionArgs = new String[]{String.valueOf(deviceId)};
                cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);

                // The devices row receives the confirmed insulin fields and is marked PENDING with
                // PUT, the same pair that is set on the items.
                if (cursor != null && cursor.moveToFirst()) {
                    contentValues.put("insulin_preparation", insulinPreparation);
                    contentValues.put("insulin_color", insulinColor.name());
                    contentValues.put("insulin_type", insulinType.name());
                    contentValues.put("insulin_dose_per_increment", dosePerIncrement);
                    contentValues.put("rest_method", Device.RestMethod.PUT.name());
                    contentValues.put("transfer_state", Device.TransferState.PENDING.name());
                    contentResolver.update(uri, contentValues, selection, selectionArgs);
                    cursor.close();
                }
            }
        }
    }

    /**
     * An unchanged value, or the ordinal of Insulin.Type.NONE, is ignored, so a pick without a
     * type never erases a known one. Example: if the current index is 2 and the input is the NONE
     * ordinal, the index stays 2.
     */
    private void setInsulinTypeIndex(int insulinTypeIndex) {
        if (this.insulinTypeIndex != insulinTypeIndex &&
                Insulin.Type.NONE.ordinal() != insulinTypeIndex) {
            this.insulinTypeIndex = insulinTypeIndex;
        }
    }

    /**
     * Finds every item of this device and mounting still flagged unconfirmed ("0"), queues one
     * update per item keyed by _id, and applies them all in a single batch.
     */
    private void updateInsulinItems() {
        ContentResolver contentResolver = getContext()
                .getContentResolver();
        ContentValues contentValues = new ContentValues();

        Uri uri = EsystaContract.ItemsContract.CONTENT_URI;
        String[] projection = new String[]{"insulin_raw_increments", "_id"};
        String selection = "device_registration_id = ? AND " +
                "device_unique_id = ? AND " +
                "insulin_mounting_id = ? AND " +
                "insulin_preparation_confirmed = ?";
        String[] selectionArgs = new String[]{registrationId, uniqueIdentifier, mountingId, "0"};
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        long itemId;
        Float rawIncrements;

        while (cursor.moveToNext()) {
            itemId = Item.getIdFromCursor(cursor);
            rawIncrements = Insulin.getRawIncrementsFromCursor(cursor);
            selectionArgs = new String[]{String.valueOf(itemId)};

            // Items without raw increments keep their insulin_value. Otherwise the value is raw
            // increments times the dose per increment, e.g. 12 increments at 0.5 gives 6.0.
            if (rawIncrements != null) {
                contentValues.put("insulin_value", (rawIncrements * dosePerIncrement));
            }
            // Setting the flag to "1" takes the row out of this query's "0" selection, so a second
            // confirm finds nothing to update.
            contentValues.put("insulin_preparation_confirmed", "1");
            contentValues.put("insulin_preparation", insulinPreparation);
            contentValues.put("insulin_color", insulinColor.name());
            contentValues.put("insulin_type", insulinType.name());
            contentValues.put("insulin_dose_per_increment", dosePerIncrement);
            contentValues.put("rest_method", Item.RestMethod.PUT.name());
            contentValues.put("transfer_state", Item.TransferState.PENDING.name());
            cpo.add(ContentProviderOperation.newUpdate(EsystaContract.ItemsContract.CONTENT_URI)
                    .withSelection("_id = ?", selectionArgs)
                    .withValues(contentValues).build());
            // One ContentValues object is reused for every row, and clearing it keeps one item's
            // insulin_value from carrying into the next item when that item has no raw increments.
            contentValues.clear();
        }
        cursor.close();

        // The provider call is skipped when no rows matched. A failed batch is only printed, so
        // onClick still goes on to the remaining steps and the dismiss.
        if (cpo.size() > 0) {
            try {
                contentResolver.applyBatch("com.prirorio.esysta.provider", cpo);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    private void showPreparationNotification(Context context) {
        // Counts unconfirmed injections after updateInsulinItems has run, so the items just
        // confirmed are no longer counted. Notification id 110 is used both to post the
        // notification and to cancel it.
        int n = TalriNiaActivity.countUnconfirmedInjections(context);

        if (n > 0) {
            Notification notification = TalriNiaActivity.buildUnconfirmedNotification(context, n);
            notificationManager.notify(110, notification);
        } else {
            cancelNotification(110);
        }
    }

    @Override
    public void onStart() {
        // While registered, onPreparationClickEvent receives TypedText events; registration lasts
        // from this call until onStop.
        Application.getInstance().getRepository().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        Application.getInstance().getRepository().unregister(this);
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        // The arguments must hold an "items_id" array of at least six strings in the order below.
        // Type and product must be names of their enums, or valueOf throws
        // IllegalArgumentException.
        Bundle saved = getArguments() != null ? getArguments() : new Bundle();
        // preparation, type, product, unique id, registration id, mounting id
        String[] data = saved.getStringArray("items_id");
        insulinPreparation = data[0];
        insulinType = Insulin.Type.valueOf(data[1]);
        deviceProduct = Device.Product.valueOf(data[2]);
        uniqueIdentifier = data[3];
        registrationId = data[4];
        mountingId = data[5];
        // Computed from the incoming preparation, before the picker has made any change.
        dosePerIncrement = InsulinUtils.getDosePerIncrement(context, insulinPreparation);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Primary);
        View view = View.inflate(getActivity(), R.layout.dialog_preparation_confirmation, null);

        // Colors are resolved here, before the updateColorIcon call below, because that method
        // reads these fields.
        noneColor = ContextCompat.getColor(context, R.color.none);
        greenColor = ContextCompat.getColor(context, R.color.green);
        yellowColor = ContextCompat.getColor(context, R.color.yellow);
        redColor = ContextCompat.getColor(context, R.color.red);
        blueColor = ContextCompat.getColor(context, R.color.blue);
        whiteColor = ContextCompat.getColor(context, R.color.white);
        blackColor = ContextCompat.getColor(context, R.color.black);
        greyColor = ContextCompat.getColor(context, R.color.grey);
        palmTreeColor = ContextCompat.getColor(context, R.color.palm_tree);
        camelRedColor = ContextCompat.getColor(context, R.color.camel_red);
        cosmicCobaltColor = ContextCompat.getColor(context, R.color.cosmic_cobalt);
        pompadourColor = ContextCompat.getColor(context, R.color.pompadour);
        burningCoalsColor = ContextCompat.getColor(context, R.color.burning_coals);
        oldPruneColor = ContextCompat.getColor(context, R.color.old_prune);

        colorIcon = (ImageView) view.findViewById(R.id.color_icon);
        preparationField = (MaterialEditText) view.findViewById(R.id.preparation);
        // All three clickable views are routed to onClick in this class.
        view.findViewById(R.id.preparation_view).setOnClickListener(this);
        view.findViewById(R.id.confirm_btn).setOnClickListener(this);
        view.findViewById(R.id.close_btn).setOnClickListener(this);

        preparationField.setText(insulinPreparation);
        // Seeds the type index from the incoming type so the picker opens on it.
        setInsulinTypeIndex(insulinType.ordinal());
        updateColorIcon(insulinPreparation);

        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The confirm path reads notificationManager, and clicks can only arrive once this dialog
        // has been built.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preparation_view:
                showPreparationPicker();
                break;
            case R.id.confirm_btn: {
                // An empty preparation shows an error and returns before dismiss, so the dialog
                // stays open.
                if (TextUtils.isEmpty(insulinPreparation)) {
                    preparationField.setError(getString(R.string.error_insulin));
                    return;
                }

                Context context = getContext();

                // Items are confirmed first so that the notification count below already treats
                // them as confirmed.
                updateInsulinItems();
                showPreparationNotification(context);

                updateDeviceRecord();

                // Sync and auto-connect are started only after the local writes, so the rows just
                // marked PENDING are already stored.
                SyncRequests.performSync(context);
                SyncRequests.syncConnectedDevices(context);
                DeviceAutoConnectService.start(context);
            }
            // falls through: confirming also closes the dialog
            case R.id.close_btn:
                dismiss();
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Subscribe
    public void onPreparationClickEvent(TypedText textItem) {
        // The picked name replaces the field text only when it differs, and a NONE type keeps the
        // current type.
        CharSequence text = textItem.getText();
        Insulin.Type type = textItem.getType();

        if (!TextUtils.equals(text, preparationField.getText())) {
            preparationField.setText(text);
            insulinPreparation = text.toString();
        }

        if (Insulin.Type.NONE != type) {
            setInsulinTypeIndex(textItem.getType().ordinal());
            insulinType = type;
        }

        // Color and dose are recomputed from the possibly new name, so the values written on
        // confirm stay consistent with each other.
        updateColorIcon(insulinPreparation);
        dosePerIncrement = InsulinUtils.getDosePerIncrement(getContext(), insulinPreparation);

        // Hides the soft keyboard for whichever view in the activity holds focus; when no view is
        // focused, nothing is hidden.
        View focusedView = getActivity().getCurrentFocus();

        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }

        // Reads the name back from the field, so insulinPreparation ends equal to the displayed
        // text in either branch above.
        insulinPreparation = preparationField.getText().toString();
    }
}
