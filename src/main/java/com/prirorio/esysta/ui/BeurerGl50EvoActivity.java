/*
 * Shows one stored Bluetooth device, read from the content URI passed as the intent data, and lets
 * the user connect to it or delete it. onCreate queries that URI, fills the collapsing toolbar
 * title and three text fields from the first row, and keeps the resulting Device for the floating
 * button, which hands it to connectDevice. The delete button opens a confirmation dialog, and the
 * DeleteClickEvent it produces arrives over the repository's event bus, where this activity is
 * registered only between onResume and onPause. While the screen is resumed, the automatic
 * connection service is stopped; onPause starts it again.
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

public class BeurerGl50EvoActivity extends BluetoothDeviceActivity {
    private ContentResolver contentResolver;
    private Uri deviceUri;
    /**
     * Set only when the query returns a row; otherwise it stays null and the fab listener passes
     * that null to connectDevice unchanged.
     */
    private Device device;
    private CollapsingToolbarLayout collapsingToolbar;

    private void showDeleteDialog() {
        DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog();

        Bundle arguments = new Bundle();
        // The dialog receives string resource ids under these keys, not resolved text.
        arguments.putInt("title_id", R.string.dialog_delete_device);
        arguments.putInt("positive_button_id", R.string.dialog_btn_delete_device);
        arguments.putInt("negative_button_id", android.R.string.cancel);

        confirmDialog.setArguments(arguments);
        DialogHelper.showDialog(getSupportFragmentManager(), confirmDialog, DeleteConfirmDialog.TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beurer_gl50_evo);
        // The slide-in from the bottom is mirrored by the slide-out that onPause applies once the
        // activity is finishing.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        Toolbar toolbar = getToolbar();

        if (toolbar != null) {
            // The close icon goes through onBackPressed, so it behaves exactly like the system
            // back action.
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        EditText manufacturerView = findViewById(R.id.manufacturer);
        EditText modelView = findViewById(R.id.model);
        EditText serialNumberView = findViewById(R.id.serial_number);

        contentResolver = getContentResolver();
        // The same URI is used for the query below and for deleteDevice when a delete is
        // confirmed.
        deviceUri = getIntent().getData();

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
                public void onClick(View view) {
                    showDeleteDialog();
                }
            });
        }

        // No selection is given; the URI alone picks the row, and only the first row is read.
        Cursor cursor = contentResolver.query(deviceUri, EsystaContract.DevicesContract.PROJECTION, null, null, null);

        // A null cursor ends the screen before any field or view is filled.
        if (cursor == null) {
            finish();
            return;
        }
        if (cursor.moveToFirst()) {
            device = Device.fromCursor(cursor);
            collapsingToolbar.setTitle(device.getModel());
            if (manufacturerView != null)
                manufacturerView.setText(device.getManufacturer());
            if (modelView != null)
                modelView.setText(device.getModel());
            if (serialNumberView != null)
                serialNumberView.setText(device.getSerialNumber());
        }
        // Closed whether or not a row was found.
        cursor.close();
    }

    /**
     * Delivered only while registered on the repository bus. Any DeleteClickEvent deletes this
     * screen's device, because the event's contents are not checked.
     */
    @com.squareup.otto.Subscribe
    public void onDeleteClickEvent(final DeleteClickEvent event) {
        deleteDevice(deviceUri);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is paired with the stop in onResume, so the service is halted only while this
        // screen is in front.
        DeviceAutoConnectService.start(this);
        // The reverse transition plays only on a real finish, not when another screen merely
        // covers this one.
        if (isFinishing())
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceAutoConnectService.stop(this);
        Application.getInstance().getRepository().register(this);
    }
}
