/*
 * Shows the user's stored devices in a RecyclerView fed by a CursorLoader over the devices content
 * URI, and opens a product-specific screen when a row is tapped. Rows of BLE devices can be swiped
 * either way to call connectDevice. While a row moves, a background view is drawn behind it, and
 * afterwards the row is animated back into place. A hint with an activate button is shown while
 * auto-connect is off and at least one device is listed; it is re-evaluated after each load, on
 * preference changes and in onStart. The preference listener lives from onStart to onStop and the
 * connection-event listener from onResume to onPause.
 */
package com.prirorio.esysta.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import adapters.DeviceListAdapter;
import app.events.DeviceBinding;
import com.squareup.otto.Subscribe;
import app.log.AppPreferences;
import app.log.DialogHelper;

public class MyDevicesActivity extends BluetoothDeviceActivity implements LoaderManager.LoaderCallbacks<Cursor>, DeviceListAdapter.OnDeviceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * Receives DeviceBinding events from the repository bus while the activity is resumed and
     * rebinds every row so the adapter redraws the current connection state.
     */
    private class DeviceConnectionListener {
        @Subscribe
        public void onDeviceConnectionChangeEvent(DeviceBinding event) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Swipe-only callback with no drag directions and swipes toward start or end; the swipe
     * background views it touches are assigned in onCreate before the helper is attached.
     */
    private final ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sourceHolder, RecyclerView.ViewHolder targetHolder) {
            // Reordering is not supported, so any move is refused.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A swipe does not remove the device from the list; it only asks the base activity to
            // connect to it.
            Device device = deviceAdapter.getDevice(viewHolder.getAdapterPosition());
            connectDevice(device);
            View view = viewHolder.itemView;
            // Since the row stays in the list, it slides back to translation 0 after a 500 ms
            // delay; only when that animation ends are both backgrounds hidden and the rows
            // rebound, so the background stays behind the row while it returns.
            view.animate().setStartDelay(500).translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    swipeStartView.setVisibility(View.GONE);
                    swipeEndView.setVisibility(View.GONE);
                    deviceAdapter.notifyDataSetChanged();
                }
            }).start();
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            Device device = deviceAdapter.getDevice(viewHolder.getAdapterPosition());
            // Only BLE devices can be swiped: other types get zero flags, which disables drag and
            // swipe for that row, while BLE rows get the START | END swipe flags passed to the
            // constructor.
            if (!device.getType().equals(Device.Type.BLE)) {
                return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
            }
            return super.getMovementFlags(recyclerView, viewHolder);
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            View view = null;
            final int height = viewHolder.itemView.getHeight();
            float y = viewHolder.itemView.getY();
            // dX >= 0 means the row moves toward the end edge (right in a left-to-right layout),
            // so the start-side background is used and the other hidden; a negative dX does the
            // opposite.
            if (dX >= 0) {
                swipeEndView.setVisibility(View.GONE);
                view = swipeStartView;
            } else {
                swipeStartView.setVisibility(View.GONE);
                view = swipeEndView;
            }
            // The background is resized to the row's height and moved to its Y on each frame so it
            // sits exactly behind the row being swiped, whatever the row's height or scroll
            // position.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams.height != height) {
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
            }
            if (view.getY() != y) {
                view.setY(y);
            }
            // Once the user has let go and the row is back at offset 0 the background is hidden;
            // during an active drag or at any non-zero offset it stays visible.
            if(!isCurrentlyActive && dX == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            // The super call applies the translation to the row itself.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    private DeviceListAdapter deviceAdapter;
    private DeviceConnectionListener deviceConnectionListener;
    private View hintView;
    /**
     * Row count of the last loaded cursor; it stays 0 until the first load finishes, which keeps
     * the hint hidden when onStart runs before the data arrives.
     */
    private int deviceCount;
    private View emptyView;
    private View swipeStartView;
    private View swipeEndView;

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        deviceAdapter = new DeviceListAdapter(this, this);
        recyclerView.setAdapter(deviceAdapter);
        deviceConnectionListener = new DeviceConnectionListener();
        swipeStartView = findViewById(R.id.swipe_start);
        swipeEndView = findViewById(R.id.swipe_end);
        ItemTouchHelper itemTouchHelper  = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        emptyView = findViewById(R.id.empty);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(view.getContext(), AddDeviceActivity.class));
                }
            });
        }
        hintView = findViewById(R.id.hint);
        findViewById(R.id.btn_activate).setOnClickListener(this);
        // Loader id 0 is the only loader here; results arrive in onLoadFinished, and an existing
        // loader with this id is reused instead of being recreated.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppPreferences.registerPreferenceListener(this, this);
        updateHintVisibility(AppPreferences.isDeviceAutoConnect(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppPreferences.unregisterPreferenceListener(this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getInstance().getRepository().unregister(deviceConnectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connection events are not received while paused, so rows are rebound once before
        // listening again.
        deviceAdapter.notifyDataSetChanged();
        Application.getInstance().getRepository().register(deviceConnectionListener);
    }

    @Override
    protected int getDefaultCheckedItemId() {
        return R.id.nav_my_devices;
    }

    @Override
    public void onDeviceClick(int position) {
        long id = deviceAdapter.getItemId(position);
        Device.Product result = deviceAdapter.getDevice(position).getProduct();
        Intent intent = null;
        // Each known product is mapped to its own activity class.
        if (Device.Product.PRIRORIO_ESYSTA_BT_PEN.equals(result)) {
            intent = new Intent(this, EsystaBtPenActivity.class);
        } else if (Device.Product.ASCENSIA_CONTOUR_CARE.equals(result)) {
            intent = new Intent(this, AscensiaContourCareActivity.class);
        } else if (Device.Product.ASCENSIA_CONTOUR_NEXT.equals(result)) {
            intent = new Intent(this, AscensiaContourNextActivity.class);
        } else if (Device.Product.ASCENSIA_CONTOUR_NEXT_ONE.equals(result)) {
            intent = new Intent(this, AscensiaContourNextOneActivity.class);
        } else if (Device.Product.BEURER_GL_50_EVO.equals(result)) {
            intent = new Intent(this, BeurerGl50EvoActivity.class);
        } else if (Device.Product.BEURER_GL_49.equals(result)){
            intent = new Intent(this, BeurerGl49Activity.class);
        } else if (Device.Product.AKTIVMED_GLUCOCHECK_GOLD.equals(result)) {
            intent = new Intent(this, AktivmedGlucoCheckGoldActivity.class);
        } else if (Device.Product.GENERIC_BGM.equals(result)) {
            intent = new Intent(this, GenericBGMActivity.class);
        } else if (Device.Product.GENERIC_PEN.equals(result)) {
            intent = new Intent(this, GenericPenActivity.class);
        } else if (Device.Product.RALNENEX.equals(result)) {
            intent = new Intent(this, RalneNexActivity.class);
        } else if (Device.Product.TALRINIA.equals(result)) {
            intent = new Intent(this, TalriNiaActivity.class);
        }
        // The tapped device's row id is appended to the devices content URI, so the opened screen
        // receives its device through the intent data.
        intent.setData(ContentUris.withAppendedId(EsystaContract.DevicesContract.CONTENT_URI, id));
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        deviceCount = cursor.getCount();
        deviceAdapter.swapCursor(cursor);
        // With zero rows the empty view replaces the list; the hint is re-evaluated because its
        // rule depends on the new deviceCount.
        emptyView.setVisibility(deviceCount > 0 ? View.GONE : View.VISIBLE);
        updateHintVisibility(AppPreferences.isDeviceAutoConnect(this));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close the old cursor, so the adapter must stop using it.
        deviceAdapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows whose rest_method is DELETE are left out, and the remaining devices are listed
        // oldest first by their created column.
        return new CursorLoader(this,
                EsystaContract.DevicesContract.CONTENT_URI,
                EsystaContract.DevicesContract.PROJECTION,
                "rest_method != ?",
                new String[]{Device.RestMethod.DELETE.name()},
                "created ASC"
        );
    }

    @Override
    public void onBackPressed() {
        // Back closes the navigation drawer first; only with the drawer closed is it handed to
        // DialogHelper.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            DialogHelper.handleBack(this, getOnBackPressedDispatcher());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the auto-connect key is handled; a missing value counts as off.
        if ("pref_device_auto_connect".equals(key)) {
            updateHintVisibility(sharedPreferences.getBoolean(key, false));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_activate:
                // Enabling auto-connect stores the preference and starts the service; this method
                // does not hide the hint itself.
                AppPreferences.setDeviceAutoConnect(this, true);
                DeviceAutoConnectService.start(this);
                break;
        }
    }

    /* Implementation */

    private void updateHintVisibility(boolean automatically) {
        // Visible only when auto-connect is off and at least one device is listed: off with 2
        // devices shows it, while on, or 0 devices, hides it.
        hintView.setVisibility(!automatically && deviceCount != 0 ? View.VISIBLE : View.GONE);
    }
}
