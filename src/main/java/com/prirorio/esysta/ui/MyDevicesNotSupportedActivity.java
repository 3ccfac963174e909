/*
 * Shows the activity_my_devices_not_supported layout under the My Devices drawer item; back closes
 * an open drawer first and otherwise defers to DialogHelper.
 */
package com.prirorio.esysta.ui;

import android.os.Bundle;

import com.prirorio.esysta.R;

import app.log.DialogHelper;

public class MyDevicesNotSupportedActivity extends NavigationActivity {

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices_not_supported);
    }

    @Override
    protected int getDefaultCheckedItemId() {
        return R.id.nav_my_devices;
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            DialogHelper.handleBack(this, getOnBackPressedDispatcher());
        }
    }
}
