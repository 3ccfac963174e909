/*
 * Drawer screen that links to the evaluation and empowerment screens and shows the most recent
 * expected HbA1c record in a dialog. A tap on the HbA1c entry starts loader 0, whose CursorLoader
 * reads all expected-HbA1c rows newest first. onLoadFinished turns the first row into dialog
 * arguments and then destroys the loader. Scroll positions reported through the
 * ObservableScrollView callbacks switch the app bar shadow on and off. The first visit also writes
 * the preference that marks the assistant as viewed.
 */
package com.prirorio.esysta.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dialog.ExpectedHba1cDialog;
import app.log.AppPreferences;
import app.log.DialogHelper;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.ExpectedHba1c;
import com.prirorio.esysta.ui.widget.ObservableScrollView;
import com.google.android.material.appbar.AppBarLayout;

public class AssistantActivity extends NavigationActivity implements ObservableScrollView.ScrollCallbacks, LoaderManager.LoaderCallbacks<Cursor> {

    private ObservableScrollView scrollView;
    private AppBarLayout appBarLayout;
    private ImageView evaluationIcon;
    private ImageView empowermentIcon;
    private ImageView expectedHba1cIcon;
    private LinearLayout evaluationLayout;
    private LinearLayout empowermentLayout;
    private LinearLayout expectedHba1cLayout;

    /**
     * The elevation is all or nothing: at scrollY 0 the bar lies flat, and at any positive value,
     * for example 1 or 400, it gets the full app_bar_elevation dimension.
     */
    @Override
    public void onScrolled(int scrollY) {
        boolean showShadow = scrollY > 0;
        float appBarElevation = getResources().getDimension(R.dimen.app_bar_elevation);
        appBarLayout.setElevation((!showShadow) ? 0.0f : appBarElevation);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Because the sort is "timestamp DESC", the first row is the newest record. An empty
        // result shows no dialog.
        if (cursor.moveToFirst()) {
            ExpectedHba1c expectedHba1c = ExpectedHba1c.fromCursor(cursor);
            ExpectedHba1cDialog expectedHba1cDialog = new ExpectedHba1cDialog();
            Bundle args = new Bundle();
            // The dialog receives the value as a string, plus two long timestamps: the record's
            // own timestamp and the time of its calculation.
            args.putString("arg_value_id", expectedHba1c.getExpectedHba1cValue());
            args.putLong("arg_timestamp_id", expectedHba1c.getTimestamp());
            args.putLong("arg_calc_timestamp_id", expectedHba1c.getCalculationTimestamp());
            expectedHba1cDialog.setArguments(args);
            DialogHelper.showDialog(getSupportFragmentManager(), expectedHba1cDialog, ExpectedHba1cDialog.TAG);
        }
        // Runs whether or not a row was found, so an empty result also lets the next tap query
        // again.
        getLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * No cursor is kept after onLoadFinished, so nothing needs releasing here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // don't handle
    }

    @Override
    protected int getDefaultCheckedItemId() {
        // Returned to the inherited drawer code as the item to mark checked on this screen.
        return R.id.nav_assistant;
    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the first back press. Only with the drawer closed does the press
        // go to DialogHelper.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            DialogHelper.handleBackPress(this, getOnBackPressedDispatcher());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistant);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        boolean isAssistantView = AppPreferences.isAssistantView(this);
        // Only the first visit writes the preference; later visits find it set and skip the write.
        if (!isAssistantView) {
            AppPreferences.markAssistantViewed(this);
        }
        appBarLayout = findViewById(R.id.app_bar);
        scrollView = findViewById(R.id.scroll_view);
        scrollView.setCallbacks(this);
        // The listener fires after every layout pass, so the shadow also matches a scroll position
        // that was set without a scroll callback, such as one restored after rotation.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onScrolled(scrollView.getScrollY());
            }
        });
        evaluationIcon = findViewById(R.id.evaluation_icon);
        empowermentIcon = findViewById(R.id.empowerment_icon);
        expectedHba1cIcon = findViewById(R.id.expectedhba1c_icon);
        evaluationLayout = findViewById(R.id.evaluation);
        empowermentLayout = findViewById(R.id.empowerment);
        expectedHba1cLayout = findViewById(R.id.expectedhba1c);
        evaluationIcon.setImageResource(R.drawable.ic_ampel_weiss);
        empowermentIcon.setImageResource(R.drawable.ic_seven_day_trend);
        expectedHba1cIcon.setImageResource(R.drawable.ic_expected_hba1c_128dp);
        evaluationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AssistantActivity.this, EvaluationActivity.class);
                startActivity(intent);
            }
        });
        empowermentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AssistantActivity.this, EmpowermentActivity.class);
                startActivity(intent);
            }
        });
        expectedHba1cLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loader id 0 is reused on later taps. The loader is destroyed after each delivery,
                // so every tap loads afresh and the dialog reopens.
                getLoaderManager().initLoader(0, null, AssistantActivity.this);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored: every loader made here runs the same query over all rows,
        // newest first.
        return new CursorLoader(this,
                EsystaContract.ExpectedHba1cContract.CONTENT_URI,
                EsystaContract.ExpectedHba1cContract.PROJECTION,
                null,
                null,
                "timestamp DESC");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
