/*
 * Draws a three-day glucose and insulin graph that ends on the day of the newest stored entry. A
 * loader started in onCreateView fetches only that newest event date. onLoadFinished then derives
 * the day window from it, runs a second, direct query for the glucose and insulin rows in that
 * window, and replaces whatever sits in the frame with a new GlucoseGraphView. The limits are read
 * in onCreate and kept in fields, while the unit is read when the view is built. Preference
 * changes after that are pushed into the existing view without querying again.
 */
package com.prirorio.esysta.ui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;

import glucose.graph.GlucoseGraphView;
import app.log.AppPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GraphFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String[] EVENT_DATE_PROJECTION = new String[] {"event_date"};
    /**
     * The order matches the three placeholders in the loader selection: the excluded rest method,
     * then the insulin kind, then the glucose kind.
     */
    private static final String[] LOADER_SELECTION_ARGS = new String[] {Item.RestMethod.DELETE.name(), Item.Kind.INSULIN.name(), Item.Kind.GLUCOSE.name()};
    private static final String[] ENTRY_PROJECTION = new String[] {"kind", "event_date", "glucose_value_mgdl", "glucose_measurement_status",
            "insulin_value", "insulin_color"};

    /**
     * Set to 3 in onCreate; onLoadFinished steps back from the newest day only when it is 3.
     */
    private int days;
    private boolean showDayLines;
    private int lowLimit;
    private int highLimit;

    private FrameLayout graphFrame;

    private GlucoseGraphView graphView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        days = 3;
        showDayLines = true;
        lowLimit = AppPreferences.getGlucoseLimitLow(getContext());
        highLimit = AppPreferences.getGlucoseLimitHigh(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_graph, container, false);

        graphFrame = (FrameLayout) root.findViewById(R.id.graph_frame);

        // Paired with the unregister call in onDestroy.
        AppPreferences.registerPreferenceListener(getContext(), this);

        getLoaderManager().initLoader(0, null, this);

        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Asks for at most the newest row. Deleted rows are left out, and insulin counts only with
        // a value and a confirmed preparation. The LIMIT 1 carried in the sort order keeps just
        // the head of the descending list, and ties on event_date fall to the sequence number,
        // then the cloud id.
        return new CursorLoader(
                getContext(),
                ItemsContract.CONTENT_URI,
                EVENT_DATE_PROJECTION,
                "rest_method != ? " +
                        "AND ((kind = ? AND insulin_value IS NOT NULL AND insulin_preparation_confirmed = 1) OR kind = ?)",
                LOADER_SELECTION_ARGS,
                "event_date DESC, ble_sequence_number DESC, cloud_id DESC LIMIT 1");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        GregorianCalendar fromCalendar = new GregorianCalendar();
        // With no matching row the calendar keeps the current time, so the window ends today.
        if (data.moveToFirst()) {
            fromCalendar.setTimeInMillis(Item.getEventDateTimeInMillisFromCursor(data));
        }

        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        // Example: a newest entry on the 10th at 14:30 becomes midnight of the 10th, then midnight
        // of the 8th; toTime is three days later, midnight of the 11th, so the graph spans the 8th
        // through the 10th.
        if (days == 3) {
            fromCalendar.add(Calendar.DAY_OF_MONTH, -(days - 1));
        }

        // Fill containers
        ArrayList<GlucoseGraphView.GlucosePoint> glucosePoints = new ArrayList<>();
        ArrayList<GlucoseGraphView.InsulinPoint> insulinPoints = new ArrayList<>();

        long fromTime = fromCalendar.getTimeInMillis();
        // days is an int but DAY_IN_MILLIS is a long, so the product is computed as a long.
        long toTime = fromTime + (days * android.text.format.DateUtils.DAY_IN_MILLIS);

        // The order follows the placeholders below. The date bounds are widened by a day on each
        // side and both are exclusive, so rows up to a day outside the drawn window are also
        // returned.
        String[] entrySelectionArgs = new String[] {
                Item.Kind.GLUCOSE.name(),
                Item.Kind.INSULIN.name(),
                Item.RestMethod.DELETE.name(),
                String.valueOf(fromTime - android.text.format.DateUtils.DAY_IN_MILLIS),
                String.valueOf(toTime + android.text.format.DateUtils.DAY_IN_MILLIS),
                Insulin.Aeration.NONE.name()
        };

        // The loader's cursor is set aside for a direct query on the calling thread. It returns
        // glucose and insulin rows that are not deleted, skipping unconfirmed insulin preparations
        // and any aeration other than NONE. Points are appended in the order of the sort clause.
        data = getContext().getContentResolver().query(ItemsContract.CONTENT_URI,
                ENTRY_PROJECTION,
                "kind IN (?, ?) " +
                        "AND rest_method != ? " +
                        "AND event_date > ? " +
                        "AND event_date < ? " +
                        "AND (insulin_preparation_confirmed = 1 OR insulin_preparation_confirmed IS NULL ) " +
                        "AND (insulin_aeration IS NULL OR insulin_aeration = ?)",
                entrySelectionArgs,
                "kind ASC, insulin_value DESC, event_date ASC, ble_sequence_number ASC, cloud_id ASC");

        while (data.moveToNext()) {
            Item.Kind itemKind = Item.getKindFromCursor(data);
            GregorianCalendar eventDate = new GregorianCalendar();
            eventDate.setTimeInMillis(Item.getEventDateTimeInMillisFromCursor(data));

            if (Item.Kind.GLUCOSE == itemKind) {
                glucosePoints.add(new GlucoseGraphView.GlucosePoint(eventDate, Glucose.getValueInMgdlFromCursor(data), Glucose.getMeasurementStatusFromCursor(data)));
            } else if (Item.Kind.INSULIN == itemKind) {
                // Insulin rows with a value of zero or below are dropped here, unlike in the
                // history charts.
                if (Insulin.getValueFromCursor(data) > 0) {
                    insulinPoints.add(new GlucoseGraphView.InsulinPoint(eventDate, Insulin.getValueFromCursor(data), Insulin.getColorFromCursor(data)));
                }
            }
        }
        data.close();

        // A new view is built on every load, so the limits and the unit in effect at that moment
        // are fixed into it.
        graphView = new GlucoseGraphView(getContext(), fromCalendar, days, showDayLines, lowLimit, highLimit, glucosePoints, insulinPoints, AppPreferences.getGlucoseUnit(getContext()));

        // Clearing first keeps the frame holding a single graph when the loader delivers again.
        graphFrame.removeAllViews();
        graphFrame.addView(graphView);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppPreferences.unregisterPreferenceListener(getContext(), this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
       // Each branch checks for null because a preference can change before the first load has
       // produced a view. The limit branches also refresh their field so that a later rebuild uses
       // the new value. The unit has no field, so only the view needs it.
       if ("pref_glucose_unit".equals(key)) {
           if (graphView != null) {
               graphView.setGlucoseUnit(AppPreferences.getGlucoseUnit(getContext()));
           }
        } else if ("pref_glucose_limit_low".equals(key)) {
            lowLimit = AppPreferences.getGlucoseLimitLow(getContext());
            if (graphView != null) {
                graphView.setRange(lowLimit, highLimit);
            }
        } else if ("pref_glucose_limit_high".equals(key)) {
            highLimit = AppPreferences.getGlucoseLimitHigh(getContext());
            if (graphView != null) {
                graphView.setRange(lowLimit, highLimit);
            }
        }
    }
}
