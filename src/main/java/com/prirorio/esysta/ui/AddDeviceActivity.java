/*
 * Lists the supported devices from AppContext through a DeviceAdapter, with a close button in the
 * toolbar that finishes the screen. The adapter's listener is registered in onResume and
 * unregistered in onPause, so it is active only while the screen is in front. The screen enters
 * and leaves with slide and fade transitions.
 */
package com.prirorio.esysta.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.R;

import adapters.DeviceAdapter;

import app.log.AppContext;

public class AddDeviceActivity extends AppCompatActivity {
    private DeviceAdapter deviceAdapter;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddDeviceActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_device);
        setupToolbar();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.deviceAdapter = new DeviceAdapter(AppContext.getSupportedDevices(), "extra_parent_activity_devices");
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(this.deviceAdapter);
        }
        // Sets the entry animation; onPause applies the reverse pair of slide and fade.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.deviceAdapter.unregisterListener();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.deviceAdapter.registerListener();
    }
}
