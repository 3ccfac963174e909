/*
 * Shows one stored device, read through the content URI in the launching intent, in manufacturer,
 * model and serial fields and the collapsing toolbar title. The floating button connects to that
 * device, and the delete button asks for confirmation. The confirmation comes back as a
 * DeleteClickEvent on the event bus, which deletes the device by the same URI. Bus registration
 * and the auto-connect service are switched in onResume and onPause, and the model is shown
 * exactly as stored.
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

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.dialog.DeleteConfirmDialog;
import app.events.DeleteClickEvent;
import app.log.DialogHelper;
import com.squareup.otto.Subscribe;

public class GenericPenActivity extends BluetoothDeviceActivity {

    private CollapsingToolbarLayout toolbarLayout;
    private ContentResolver contentResolver;
    private Uri deviceUri;
    /**
     * Set from the first cursor row in onCreate; it stays null when the query returns no rows, and
     * the connect button still passes it on.
     */
    private Device device;

    /**
     * The dialog's title and button texts travel as string resource ids in its arguments.
     */
    private void showDeleteDialog() {
        DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_delete_device);
        args.putInt("positive_button_id", R.string.dialog_btn_delete_device);
        args.putInt("negative_button_id", android.R.string.cancel);
        confirmDialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), confirmDialog, DeleteConfirmDialog.TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_pen);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        Toolbar tb = getToolbar();
        if (tb != null) {
            tb.setNavigationIcon(R.drawable.ic_close_white_24dp);
            tb.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        toolbarLayout = findViewById(R.id.collapsing_toolbar);
        EditText manufacturerView = findViewById(R.id.manufacturer);
        EditText modelView = findViewById(R.id.model);
        EditText serialNumberView = findViewById(R.id.serial_number);
        contentResolver = getContentResolver();
        // The intent's data URI identifies the device row both for the query and for deletion.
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
        Button deleteBtn = findViewById(R.id.btn_delete);
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showDeleteDialog();
                }
            });
        }
        // A null cursor closes the screen; an empty one leaves the fields blank and device null.
        Cursor query = contentResolver.query(deviceUri, EsystaContract.DevicesContract.PROJECTION, null, null, null);
        if (query == null) {
            finish();
        } else {
            if (query.moveToFirst()) {
                device = Device.fromCursor(query);
                // The model goes into the title unchanged.
                toolbarLayout.setTitle(device.getModel());
                if (manufacturerView != null) {
                    manufacturerView.setText(device.getManufacturer());
                }
                if (modelView != null) {
                    modelView.setText(device.getModel());
                }
                if (serialNumberView != null) {
                    serialNumberView.setText(device.getSerialNumber());
                }
            }
            query.close();
        }
    }

    /**
     * Handled only while registered on the bus, between onResume and onPause.
     */
    @Subscribe
    public void onDeleteClickEvent(DeleteClickEvent event) {
        deleteDevice(deviceUri);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Auto-connect is started when the screen pauses and stopped in onResume, so it runs only
        // while this screen is not in front.
        DeviceAutoConnectService.start(this);
        if (isFinishing()) {
            this.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceAutoConnectService.stop(this);
        Application.getInstance().getRepository().register(this);
    }
}
