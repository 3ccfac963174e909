/*
 * Shows one stored device read from the URI in the intent data. It fills the manufacturer, model
 * and serial number fields and sets the collapsing toolbar title. The floating button connects to
 * the device, and the delete button opens a confirm dialog. A DeleteClickEvent received over the
 * repository bus deletes the row through the inherited deleteDevice. While the screen is in front,
 * the auto-connect service is stopped and this activity is registered on the bus; onPause reverses
 * both.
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

public class AktivmedGlucoCheckGoldActivity extends BluetoothDeviceActivity {
    private CollapsingToolbarLayout collapsingToolbar;
    private ContentResolver contentResolver;
    private Uri deviceUri;
    /**
     * Null until the cursor in onCreate yields a row. The floating button passes whatever value it
     * holds at click time to connectDevice.
     */
    private Device device;

    /**
     * Only opens the dialog. Deletion happens in onDeleteClickEvent, when a DeleteClickEvent
     * reaches this activity on the bus while it is registered.
     */
    private void openDeleteDialog() {
        DeleteConfirmDialog confirmDialog2 = new DeleteConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("title_id", R.string.dialog_delete_device);
        bundle.putInt("positive_button_id", R.string.dialog_btn_delete_device);
        bundle.putInt("negative_button_id", android.R.string.cancel);
        confirmDialog2.setArguments(bundle);
        DialogHelper.showDialog(getSupportFragmentManager(), confirmDialog2, DeleteConfirmDialog.TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_aktivmed_glucocheck_gold);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AktivmedGlucoCheckGoldActivity.this.onBackPressed();
                }
            });
        }
        this.collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        EditText editText = (EditText) findViewById(R.id.manufacturer);
        EditText editText2 = (EditText) findViewById(R.id.model);
        EditText editText3 = (EditText) findViewById(R.id.serial_number);
        this.contentResolver = getContentResolver();
        this.deviceUri = getIntent().getData();
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        if (floatingActionButton != null) {
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AktivmedGlucoCheckGoldActivity aktivmedGlucoCheckGoldActivity = AktivmedGlucoCheckGoldActivity.this;
                    aktivmedGlucoCheckGoldActivity.connectDevice(aktivmedGlucoCheckGoldActivity.device);
                }
            });
        }
        Button button = (Button) findViewById(R.id.btn_delete);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AktivmedGlucoCheckGoldActivity.this.openDeleteDialog();
                }
            });
        }
        // A null cursor closes the screen at once. An empty cursor leaves device null and the
        // fields blank, but keeps the screen open.
        Cursor query = this.contentResolver.query(this.deviceUri, EsystaContract.DevicesContract.PROJECTION, null, null, null);
        if (query == null) {
            finish();
            return;
        }
        if (query.moveToFirst()) {
            Device fromCursor = Device.fromCursor(query);
            this.device = fromCursor;
            this.collapsingToolbar.setTitle(fromCursor.getModel());
            if (editText != null) {
                editText.setText(this.device.getManufacturer());
            }
            if (editText2 != null) {
                editText2.setText(this.device.getModel());
            }
            if (editText3 != null) {
                editText3.setText(this.device.getSerialNumber());
            }
        }
        query.close();
    }

    @Subscribe
    public void onDeleteClickEvent(DeleteClickEvent deleteClickEvent) {
        // Deletes by the URI from the intent rather than through the loaded Device.
        deleteDevice(this.deviceUri);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restarts the auto-connect service that onResume stopped, so the service is stopped only
        // while this screen is in front.
        DeviceAutoConnectService.start(this);
        // The exit animation runs only when the screen is closing, not when another activity
        // covers it.
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
        // Pairs with the registration in onResume, so delete events are received only while the
        // screen is resumed.
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceAutoConnectService.stop(this);
        Application.getInstance().getRepository().register(this);
    }
}
