/*
 * Hosts one entry form, chosen by the intent action, and writes its result to the items provider.
 * A fresh start picks the fragment and hands it either the URI of an existing item or an event
 * time for a new one. The fragment then calls back onChanged, insert, update or onDelete. Each
 * write marks the row pending, requests a sync and finishes with its own result code. A back press
 * after any change asks for confirmation, and the discard answer arrives as a bus event.
 */
package com.prirorio.esysta.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Item;

import app.dialog.ConfirmActionDialog;
import app.events.DiscardClickEvent;
import app.sync.SyncRequests;
import app.log.DialogHelper;

import java.util.UUID;

public class InputActivity extends NavigationActivity implements InputFragment.ChangeListener, InputFragment.SaveListener, InputFragment.DeleteListener {

    /**
     * Set on the form's first edit and kept across recreation; it decides whether back asks for
     * confirmation.
     */
    private boolean changed;

    /**
     * Item being edited, or null for a new entry; update and onDelete write to it.
     */
    private Uri dataUri;

    private ContentResolver contentResolver;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input);

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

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

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        contentResolver = getContentResolver();

        // Only a fresh start adds a fragment, since after recreation the fragment manager restores
        // the existing one with its arguments and only the flag and URI are read back. An absent
        // or unknown action falls back to the base InputFragment.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                final Fragment fragment;
                if (TextUtils.equals("com.prirorio.esysta.action.GLUCOSE", action)) {
                    fragment = new GlucoseInputFragment();
                } else if (TextUtils.equals("com.prirorio.esysta.action.INSULIN", action)) {
                    fragment = new InsulinInputFragment();
                } else if (TextUtils.equals("com.prirorio.esysta.action.CARBOHYDRATE", action)) {
                    fragment = new CarbohydrateInputFragment();
                } else if (TextUtils.equals("com.prirorio.esysta.action.TALRINIA", action)) {
                    fragment = new InsulinPreparationFragment();
                } else {
                    fragment = new InputFragment();
                }
                final Bundle args = new Bundle();

                dataUri = intent.getData();

                // A new item gets its event time from the extra, defaulting to now; an existing
                // one is passed its URI string instead.
                if (dataUri == null) {
                    args.putLong("event_date_time_in_millis", intent.getLongExtra("com.prirorio.esysta.extra.EVENT_DATE_TIME_IN_MILLIS", System.currentTimeMillis()));
                } else {
                    args.putString("uri", dataUri.toString());
                }

                fragment.setArguments(args);

                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        } else {
            changed = savedInstanceState.getBoolean("changed");

            String uriString = savedInstanceState.getString("uri_string");
            if (!TextUtils.isEmpty(uriString)) {
                dataUri = Uri.parse(uriString);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (changed) {
            showDiscardDialog();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public void onChanged() {
        changed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bus registration lasts only while the activity is resumed, so the discard event is
        // received while it is in front.
        Application.getInstance().getRepository().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When finishing, the exit animation mirrors the slide-in set in onCreate.
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }

        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("changed", changed);

        if (dataUri != null) {
            outState.putString("uri_string", dataUri.toString());
        }
    }

    private void showDiscardDialog() {
        final ConfirmActionDialog dialog = new ConfirmActionDialog();

        final Bundle args = new Bundle();
        args.putInt("title_id", R.string.discard_changes);
        args.putInt("positive_button_id", R.string.discard);
        args.putInt("negative_button_id", android.R.string.cancel);
        dialog.setArguments(args);

        DialogHelper.showDialog(getSupportFragmentManager(), dialog, ConfirmActionDialog.TAG);
    }

    @Override
    public void insert(ContentValues values) {
        // A new row is tagged POST and PENDING with a random uuid and left unlocked. Result code 1
        // reports an insert, 2 an update and 3 a delete.
        values.put("rest_method", Item.RestMethod.POST.name());
        values.put("transfer_state", Item.TransferState.PENDING.name());
        values.put("uuid", UUID.randomUUID().toString());

        values.put("locked", 0);

        contentResolver.insert(ItemsContract.CONTENT_URI, values);

        SyncRequests.performSync(this);
        setResult(1);
        finish();
    }

    @Override
    public void update(ContentValues values) {
        // PUT marks the edit for the sync; the row at dataUri takes the form's values.
        values.put("rest_method", Item.RestMethod.PUT.name());
        values.put("transfer_state", Item.TransferState.PENDING.name());

        contentResolver.update(dataUri, values, null, null);

        SyncRequests.performSync(this);
        setResult(2);
        finish();
    }

    @Override
    public void onDelete() {
        // Deleting only marks the row DELETE and pending. The history and graph queries skip rows
        // with that rest method, so it drops out of them.
        ContentValues values = new ContentValues();
        values.put("rest_method", Item.RestMethod.DELETE.name());
        values.put("transfer_state", Item.TransferState.PENDING.name());

        contentResolver.update(dataUri, values, null, null);

        SyncRequests.performSync(this);
        setResult(3);
        finish();
    }

    @com.squareup.otto.Subscribe
    public void onDiscardClickEvent(DiscardClickEvent event) {
        // Discard was chosen: leave without saving and report cancellation, as a back press with
        // no changes does.
        setResult(RESULT_CANCELED);
        finish();
    }
}
