/*
 * Edits one stored Bluetooth insulin pen through a form: the device row named by the intent's data
 * Uri is loaded through the ContentResolver into the fields, and edits are written back to the
 * same Uri. Type, preparation and color are picked in dialogs, and their choices come back as
 * @Subscribe events on the repository bus, which is registered only between onResume and onPause.
 * A changed flag, set by a shared TextWatcher and saved across restarts, decides whether back and
 * the connect button ask first. typeSelection and colorSelection hold enum ordinals, with
 * Integer.MIN_VALUE meaning not yet set.
 */
package com.prirorio.esysta.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Device.RestMethod;
import com.prirorio.esysta.entity.Device.TransferState;
import com.prirorio.esysta.entity.Insulin.Color;
import com.prirorio.esysta.entity.Insulin.Type;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.ConfirmActionDialog;
import app.dialog.DeleteConfirmDialog;
import app.dialog.DismissActionDialog;
import app.dialog.ModeSelectDialog;
import app.dialog.ItemListDialog;
import app.dialog.PreparationDialog;

import app.log.DialogHelper;

import app.events.DeleteClickEvent;
import app.events.DiscardClickEvent;
import app.events.Duration;
import app.events.SaveClickEvent;
import app.events.Quantity;
import app.events.TypedText;

import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;

/**
 * Also the click listener for the type, preparation and color rows; onClick tells them apart by
 * view id.
 */
public class EsystaBtPenActivity extends BluetoothDeviceActivity implements View.OnClickListener {

    /**
     * Indexed by Color ordinal minus one, so ordinal 0 has no entry; typeNames is indexed by Type
     * ordinal directly.
     */
    private String[] colorNames;
    private String[] typeNames;
    /**
     * Resolved once in onCreate and used by selectColor to tint iconView.
     */
    private int noColor;
    private int greenColor;
    private int yellowColor;
    private int redColor;
    private int blueColor;
    private int whiteColor;
    private int blackColor;
    private int greyColor;
    private CollapsingToolbarLayout collapsingToolbar;
    private MaterialEditText typeField;
    private MaterialEditText nameField;
    private ImageView iconView;
    private MaterialEditText colorField;
    private ContentResolver contentResolver;
    private Uri deviceUri;
    private Device device;
    /**
     * Cleared only by a successful saveDevice; restored from the saved state so a recreated screen
     * still asks before discarding.
     */
    private boolean changed;
    /**
     * Stays at MIN_VALUE whenever the loaded or picked type is Type.NONE, because selectType skips
     * that ordinal.
     */
    private int typeSelection = Integer.MIN_VALUE;
    private int colorSelection = Integer.MIN_VALUE;
    /**
     * Read by the save menu item right after saveDevice, so the screen stays open while the
     * preparation is empty.
     */
    private boolean canFinish = true;

    /**
     * Added in onResume, after onCreate has filled the fields, so loading or restoring values does
     * not count as an edit.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //Ignore
        }

        @Override
        public void afterTextChanged(Editable s) {
            markChanged();
        }
    };

    /**
     * The color selection must already hold a real ordinal. The Integer.MIN_VALUE "unset" marker is
     * not a valid array index, so a device row has to be loaded before saving. An unset type is
     * saved as Type.NONE.
     */
    private void saveDevice() {
        // Example: a device stored with Type.NONE never leaves the sentinel, so it is saved again
        // as NONE.
        Type type = typeSelection == Integer.MIN_VALUE ? Type.NONE : Type.values()[typeSelection];
        CharSequence preparation = nameField.getText();
        Color color = Color.values()[colorSelection];

        // An empty preparation blocks the whole save; nothing is written and the error stays on
        // the name field.
        if (TextUtils.isEmpty(preparation)) {
            nameField.setError(getString(R.string.error_missing));
            canFinish = false;
        } else {
            ContentValues values = new ContentValues();
            values.put("insulin_type", type.name());
            values.put("insulin_preparation", preparation.toString());
            values.put("insulin_color", color.name());
            // If the row is already PENDING, its stored rest_method and transfer_state are left as
            // they are; otherwise the row is marked PUT and PENDING.
            final TransferState transfer = TransferState.PENDING;
            if (!transfer.equals(device.getTransferState())) {
                values.put("rest_method", RestMethod.PUT.name());
                values.put("transfer_state", transfer.name());
            }
            // Selection is null, so only the row named by deviceUri is updated.
            contentResolver.update(deviceUri, values, null, null);
            changed = false;
            canFinish = true;
            // Asks the sync layer to run after the local write has been made.
            SyncRequests.syncConnectedDevices(this);
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    private void showColorDialog() {
        ItemListDialog colorList = new ItemListDialog();
        Bundle args = new Bundle();
        args.putStringArray("items_id", colorNames);
        // The list shows colorNames, which start at ordinal 1, so the position is one below the
        // ordinal; for example, ordinal 3 selects position 2.
        args.putInt("selected_position", colorSelection - 1);
        colorList.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), colorList, ItemListDialog.TAG);
    }

    private void showConnectNoticeDialog() {
        DismissActionDialog dialog = new DismissActionDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_title_connect_notice);
        args.putInt("message_id", R.string.dialog_msg_connect_notice);
        args.putInt("positive_button_id", R.string.menu_save);
        args.putInt("negative_button_id", android.R.string.cancel);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, DismissActionDialog.TAG);
    }

    private void showDeleteDialog() {
        DeleteConfirmDialog confirmActionDialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_delete_device);
        args.putInt("positive_button_id", R.string.dialog_btn_delete_device);
        args.putInt("negative_button_id", android.R.string.cancel);
        confirmActionDialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), confirmActionDialog, DeleteConfirmDialog.TAG);
    }

    private void showDiscardDialog() {
        ConfirmActionDialog confirmActionDialog = new ConfirmActionDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.discard_changes);
        args.putInt("positive_button_id", R.string.discard);
        args.putInt("negative_button_id", android.R.string.cancel);
        confirmActionDialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), confirmActionDialog, ConfirmActionDialog.TAG);
    }

    private void showPreparationDialog() {
        PreparationDialog preparationList = new PreparationDialog();
        Bundle args = new Bundle();
        args.putCharSequence("name", nameField.getText());
        // When no type is set yet, the key is left out rather than passing the sentinel.
        if (typeSelection != Integer.MIN_VALUE) {
            args.putInt("type", typeSelection);
        }
        preparationList.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), preparationList, PreparationDialog.TAG);
    }

    private void showTypeDialog() {
        ModeSelectDialog typeList = new ModeSelectDialog();
        Bundle args = new Bundle();
        args.putStringArray("items_id", typeNames);
        args.putInt("selected_position", typeSelection);
        typeList.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), typeList, ModeSelectDialog.TAG);
    }

    /**
     * index is a Color ordinal. The name is read from colorNames[index - 1], and ordinal 0 shows
     * no name. Any ordinal not matched below is tinted with noColor.
     */
    private void selectColor(int index) {
        // Guards repeat picks. In onCreate the first call always runs, because colorSelection
        // starts at MIN_VALUE, which matches no ordinal.
        if (colorSelection == index) {
            return;
        }
        colorSelection = index;
        int tintColor;
        ImageView iv;
        if (Color.GREEN.ordinal() == index) {
            tintColor = greenColor;
            iv = iconView;
        } else if (Color.YELLOW.ordinal() == index) {
            tintColor = yellowColor;
            iv = iconView;
        } else if (Color.RED.ordinal() == index) {
            tintColor = redColor;
            iv = iconView;
        } else if (Color.BLUE.ordinal() == index) {
            tintColor = blueColor;
            iv = iconView;
        } else if (Color.WHITE.ordinal() == index) {
            tintColor = whiteColor;
            iv = iconView;
        } else if (Color.BLACK.ordinal() == index) {
            tintColor = blackColor;
            iv = iconView;
        } else if (Color.GREY.ordinal() == index) {
            tintColor = greyColor;
            iv = iconView;
        } else {
            tintColor = noColor;
            iv = iconView;
        }
        ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(tintColor));
        // Setting the text fires textWatcher while it is attached, so a picked color marks the
        // form changed.
        colorField.setText(index > 0 ? colorNames[index - 1] : "");
    }

    private void selectType(int index) {
        if (typeSelection == index) {
            return;
        }
        // Type.NONE is never shown, so the field keeps its previous text and typeSelection keeps
        // its previous value.
        if (Type.NONE.ordinal() != index) {
            typeSelection = index;
            typeField.setText(typeNames[index]);
        }
    }

    private void markChanged() {
        changed = true;
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, back only opens the discard dialog; a DiscardClickEvent then
        // finishes the screen.
        if (changed) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.color_view:
                showColorDialog();
                break;

            case R.id.preparation_view:
                showPreparationDialog();
                break;

            case R.id.type_view:
                showTypeDialog();
                break;
        }
    }

    @Subscribe
    public void onColorClickEvent(Duration event) {
        // Converts the 0-based list position back to a Color ordinal, matching the minus one in
        // showColorDialog; position 0 gives ordinal 1.
        selectColor(event.getSeconds() + 1);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_esysta_bt_pen);

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        // Array order must match the enum orders, since entries are looked up by ordinal.
        colorNames = getResources().getStringArray(R.array.esysta_bt_pen_colors);
        typeNames = getResources().getStringArray(R.array.insulin_types);

        noColor = ContextCompat.getColor(this, R.color.none);
        greenColor = ContextCompat.getColor(this, R.color.green);
        yellowColor = ContextCompat.getColor(this, R.color.yellow);
        redColor = ContextCompat.getColor(this, R.color.red);
        blueColor = ContextCompat.getColor(this, R.color.blue);
        whiteColor = ContextCompat.getColor(this, R.color.white);
        blackColor = ContextCompat.getColor(this, R.color.black);
        greyColor = ContextCompat.getColor(this, R.color.grey);

        setupToolbar();

        contentResolver = getContentResolver();

        // The row Uri every query, update and delete here works on.
        deviceUri = getIntent().getData();

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With unsaved edits, a notice dialog is shown instead of connecting;
                    // otherwise the loaded device is passed to connectDevice.
                    if (changed) {
                        showConnectNoticeDialog();
                    } else {
                        connectDevice(device);
                    }
                }
            });
        }

        typeField = (MaterialEditText) findViewById(R.id.type);
        final View typeView = findViewById(R.id.type_view);
        if (typeView != null) {
            typeView.setOnClickListener(this);
        }
        nameField = (MaterialEditText) findViewById(R.id.name);
        final View preparationView = findViewById(R.id.preparation_view);
        if (preparationView != null) {
            preparationView.setOnClickListener(this);
        }
        iconView = (ImageView) findViewById(R.id.icon);
        colorField = (MaterialEditText) findViewById(R.id.color);
        final View colorView = findViewById(R.id.color_view);
        if (colorView != null) {
            colorView.setOnClickListener(this);
        }

        final EditText manufacturerView = (EditText) findViewById(R.id.manufacturer);
        final EditText modelView = (EditText) findViewById(R.id.model);
        final EditText serialNoView = (EditText) findViewById(R.id.serial_number);
        final EditText lastBatteryValueView = (EditText) findViewById(R.id.last_battery_value);

        final Button deleteBtn = (Button) findViewById(R.id.btn_delete);
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }

        // A null cursor means the provider could not answer, so the screen closes at once.
        final Cursor cursor = contentResolver.query(deviceUri, EsystaContract.DevicesContract.PROJECTION, null, null, null);
        if (cursor == null) {
            finish();
            return;
        }
        // Only the first row is read. Values go through selectType and selectColor, so tint, text
        // and the selection fields stay in step.
        if (cursor.moveToFirst()) {
            device = Device.fromCursor(cursor);
            collapsingToolbar.setTitle(device.getModel());
            selectType(device.getInsulinType().ordinal());
            nameField.setText(device.getInsulinPreparation());
            selectColor(device.getInsulinColor().ordinal());
            if (manufacturerView != null) {
                manufacturerView.setText(device.getManufacturer());
            }
            if (modelView != null) {
                modelView.setText(device.getModel());
            }
            if (serialNoView != null) {
                serialNoView.setText(device.getSerialNumber());
            }
            if (lastBatteryValueView != null) {
                lastBatteryValueView.setText(getString(R.string.device_battery_value, device.getLastBatteryValue()));
            }
        }
        cursor.close();
        // No row for the Uri leaves device null; the screen closes, since saving and connecting
        // both need it.
        if (device == null) {
            finish();
            return;
        }

        // Runs after the stored row has been applied so that the user's unsaved picks replace it.
        // The current selections are the defaults when a key is missing.
        if (savedState != null) {
            changed = savedState.getBoolean("changed");
            selectType(savedState.getInt("type_selection", typeSelection));
            selectColor(savedState.getInt("color_selection", colorSelection));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.input, menu);
        return true;
    }

    @Subscribe
    public void onDeleteClickEvent(DeleteClickEvent event) {
        deleteDevice(deviceUri);
    }

    @Subscribe
    public void onDiscardClickEvent(DiscardClickEvent event) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveDevice();
            // Saving without finishing happens only when the preparation was empty.
            if (canFinish) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The auto-connect service runs only while this screen is not in the foreground; onResume
        // stops it again.
        DeviceAutoConnectService.start(this);
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
        // Listeners are removed here and added again in onResume, so they are never attached
        // twice.
        typeField.removeTextChangedListener(textWatcher);
        nameField.removeTextChangedListener(textWatcher);
        colorField.removeTextChangedListener(textWatcher);
        Application.getInstance().getRepository().unregister(this);
    }

    @Subscribe
    public void onPreparationClickEvent(TypedText event) {
        final CharSequence preparation = event.getText();
        final Type type = event.getType();
        // setText would fire textWatcher, so it is skipped when the text is the same, so that a
        // repeat pick does not mark the form changed.
        if (!TextUtils.equals(preparation, nameField.getText())) {
            nameField.setText(event.getText());
        }
        // A NONE type from the dialog keeps the current type instead of clearing it.
        if (Type.NONE != type) {
            selectType(event.getType().ordinal());
        }
        // Closes the soft keyboard left open by whichever view has focus after the dialog.
        final View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the background auto-connect service from running while the user is on this screen.
        DeviceAutoConnectService.stop(this);
        typeField.addTextChangedListener(textWatcher);
        nameField.addTextChangedListener(textWatcher);
        colorField.addTextChangedListener(textWatcher);
        // Registering last means dialog results are delivered only once the listeners are
        // attached.
        Application.getInstance().getRepository().register(this);
    }

    @Subscribe
    public void onSaveClickEvent(SaveClickEvent event) {
        saveDevice();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("changed", changed);
        outState.putInt("type_selection", typeSelection);
        outState.putInt("color_selection", colorSelection);
    }

    @Subscribe
    public void onTypeClickEvent(Quantity event) {
        // The amount is used directly as a Type ordinal and index into typeNames, with no offset,
        // matching showTypeDialog.
        selectType(event.getAmount());
    }
}
