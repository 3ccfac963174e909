/*
 * Shows a stored device record, loaded from the Intent's data URI, and lets the user connect to
 * the device or delete it. onCreate attaches listeners to the close icon, the connect and delete
 * buttons, and fills the collapsing title and the manufacturer, model and serial fields from the
 * first row of the query. Deletion is confirmed in a dialog; deleteDevice runs only when the
 * DeleteClickEvent subscriber is called. onResume stops DeviceAutoConnectService and registers
 * this screen with the repository, and onPause starts the service again and unregisters the
 * screen.
 */
package com.prirorio.esysta.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.dialog.DeleteConfirmDialog;
import app.events.DeleteClickEvent;
import app.log.DialogHelper;
import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.squareup.otto.Subscribe;

public class BeurerGl49Activity extends BluetoothDeviceActivity {

    private ContentResolver contentResolver;
    private CollapsingToolbarLayout toolbarLayout;
    /**
     * The same URI feeds the query in onCreate and the deleteDevice call, so the row shown is the
     * row deleted.
     */
    private Uri dataUri;
    /**
     * Assigned only when a row exists. Otherwise it stays null, and connectDevice is then called
     * with null.
     */
    private Device device;

    /**
     * Opens the confirmation only. The arguments are string resource ids for the title and the two
     * buttons.
     */
    private void showDeleteDialog() {
        DeleteConfirmDialog confirmDeleteDialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_delete_device);
        args.putInt("positive_button_id", R.string.dialog_btn_delete_device);
        args.putInt("negative_button_id", android.R.string.cancel);
        confirmDeleteDialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), confirmDeleteDialog,
                DeleteConfirmDialog.TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beurer_gl49);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            // Leaves through onBackPressed, so the close icon and the back key behave the same.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        toolbarLayout = findViewById(R.id.collapsing_toolbar);
        EditText manufacturerEditText = findViewById(R.id.manufacturer);
        EditText modelEditText = findViewById(R.id.model);
        EditText serialNumberEditText = findViewById(R.id.serial_number);
        contentResolver = getContentResolver();
        dataUri = getIntent().getData();
        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectDevice(device);
                }
            });
        }

        Button deleteButton = findViewById(R.id.btn_delete);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }
        // No selection or sort is given, so the URI decides the rows, and only the first one is
        // read.
        Cursor cursor = contentResolver.query(dataUri, EsystaContract.DevicesContract.PROJECTION, null, null, null);
        // A missing cursor finishes the screen; the return keeps close from being called on null.
        if (cursor == null) {
            finish();
            return;
        }
        if (cursor.moveToFirst()) {
            device = Device.fromCursor(cursor);
            toolbarLayout.setTitle(device.getModel());
            if (manufacturerEditText != null) {
                manufacturerEditText.setText(device.getManufacturer());
            }
            if (modelEditText != null) {
                modelEditText.setText(device.getModel());
            }
            if (serialNumberEditText != null) {
                serialNumberEditText.setText(device.getSerialNumber());
            }
        }
        // Reached with or without a row, since nothing uses the cursor afterwards.
        cursor.close();
    }

    /**
     * Delivered only while registered, between onResume and onPause. It removes the row behind
     * dataUri.
     */
    @Subscribe
    public void onDeleteClickEvent(DeleteClickEvent event) {
        deleteDevice(dataUri);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Starts on any pause, not only on finish, so auto-connect resumes even while this screen
        // is covered.
        DeviceAutoConnectService.start(this);
        // The slide-out mirrors the opening slide-in, so it is applied only when the activity is
        // finishing.
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is held off for as long as this screen is in the foreground, and onPause
        // restarts it.
        DeviceAutoConnectService.stop(this);
        Application.getInstance().getRepository().register(this);
    }
}
