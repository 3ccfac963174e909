/*
 * Shows the share of in-range glucose readings and their average over the seven days ending on the
 * day of the newest reading. The CursorLoader fetches only the newest glucose item's event_date.
 * onLoadFinished builds the window from that date, runs a second query for the values inside it,
 * counts readings below lowLimit and above highLimit, and turns the in-range share into an angle
 * that an animator sweeps on chartView. startAnimationIfReady makes the animation wait for
 * visibility, resume and data, so it plays once per new result when the page is shown. A change of
 * unit only reformats the average, while a change of limit reloads the data and re-animates.
 */
package app.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.ui.widget.ChartView;
import com.prirorio.esysta.ui.widget.StackBarView;

import com.prirorio.esysta.data.EsystaContract;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.log.DateFormatter;
import app.log.FloatFormatter;
import app.log.GlucoseUnitConverter;
import app.log.AppPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GlucoseFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private StackBarView stackBarView;
    private ChartView chartView;
    private TextView percentView;
    private TextView averageView;
    private TextView unitView;
    private TextView analysisPeriodView;

    private int animationDelay;
    private int animationDuration;

    /**
     * readingCount and averageMgdl are written by onLoadFinished and read by updateUnitAndAverage,
     * which preference changes also call without a reload.
     */
    private int readingCount;
    private int lowLimit;
    private int highLimit;
    private int redColor;
    private int orangeColor;
    private int greenColor;
    private int averageMgdl;
    private ValueAnimator animator;

    /**
     * Holds the in-range share as an angle in degrees, 0 to 360. The starting value -1 is never
     * produced by a result, so the next load always rebuilds the animation.
     */
    private float percentage = -1;
    /**
     * Set when a run ends, so later resume or visibility calls don't replay it; setupAnimator
     * clears it.
     */
    private boolean animationFinished;
    private boolean visible;

    private static final String[] dateProjection = { "event_date" };

    /**
     * Selection args for "kind = ? AND rest_method != ?": glucose items whose rest method is not
     * DELETE.
     */
    private static final String[] glucoseFilter = { Item.Kind.GLUCOSE.name(), Item.RestMethod.DELETE.name() };

    private static final String[] glucoseProjection = { "glucose_value_mgdl" };

    /**
     * Called from setUserVisibleHint, from onResume and after new data; the animator starts only
     * when every condition holds, so whichever of these comes last starts it.
     */
    private void startAnimationIfReady(){
        if (animator != null && !animator.isRunning() && !animationFinished && visible && readingCount > 0) {
            animator.start();
        }
    }

    private void setupAnimator() {
        // Animator.cancel fires onAnimationEnd on the old listener, which sets animationFinished
        // to true, so the reset below has to follow the cancel.
        if (animator != null && animator.isRunning())
        {
            animator.cancel();
        }

        animationFinished = false;
        chartView.reset();
        // Converts the angle back to a percent to pick the colour: 270 degrees gives 75, which is
        // above 66, so green; 33 or below is red, and up to 66 is orange.
        float maxValue = 100.0f * percentage / 360;

        final int color;
        if (maxValue <= 33) {
            color = redColor;
        } else if (maxValue <= 66) {
            color = orangeColor;
        } else {
            color = greenColor;
        }

        // Sweeps from 0 to the target angle; each frame updates the chart and the percent text,
        // e.g. 180 degrees shows 50.
        animator = ValueAnimator.ofFloat(0, percentage);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float angle = (float) valueAnimator.getAnimatedValue();
                int percent = Math.round(100.0f * angle / 360);
                chartView.setProgress(angle, color);
                percentView.setText(String.valueOf(percent));
            }
        });
        // Both values come from onCreate: the duration is three times the platform's medium
        // animation time and the delay is one time.
        animator.setDuration(animationDuration);
        animator.setStartDelay(animationDelay);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animationFinished = true;
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint from the host gates the animation, and this call may start it.
        visible = isVisibleToUser;
        startAnimationIfReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        startAnimationIfReady();
    }

    private void updateUnitAndAverage() {
        // The limits are passed with high first, then low.
        stackBarView.setLimits(highLimit, lowLimit);
        stackBarView.setValues(averageMgdl, readingCount);

        if (AppPreferences.getGlucoseUnit(getContext()) == Profile.GlucoseUnit.MMOLL) {
            // With no readings the average text is left as it is, which keeps the "--" set by
            // onLoadFinished; only the unit label changes.
            if (readingCount > 0) {
                averageView.setText(FloatFormatter.format(GlucoseUnitConverter.toMmoll(averageMgdl)));
            }
            unitView.setText(R.string.glucose_unit_mmoll);
        }
        else {
            if (readingCount > 0) {
                averageView.setText(FloatFormatter.format(averageMgdl));
            }
            unitView.setText(R.string.glucose_unit_mgdl);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int high = 0;
        int low = 0;
        int inRange = 0;
        int avg = 0;
        // Defaults to the current time, so when no glucose item exists the window ends today.
        Calendar lastIdDate = new GregorianCalendar();
        if (cursor.moveToFirst())
        {
            // The loader returns at most one row, the newest non-deleted glucose item.
            lastIdDate.setTimeInMillis(Item.getEventDateTimeInMillisFromCursor(cursor));
        }
        Calendar startDate = new GregorianCalendar();
        startDate.setTimeInMillis(lastIdDate.getTimeInMillis());
        // The window is the newest reading's day plus the six days before it: a newest reading on
        // the 10th gives the 4th 00:00:00.000 to the 10th 23:59:59.999, which matches the 7 in the
        // headline.
        startDate.add(GregorianCalendar.DATE, -6);
        startDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
        startDate.set(GregorianCalendar.MINUTE, 0);
        startDate.set(GregorianCalendar.SECOND, 0);
        startDate.set(GregorianCalendar.MILLISECOND, 0);

        Calendar endDate = new GregorianCalendar();
        endDate.setTimeInMillis(lastIdDate.getTimeInMillis());
        endDate.set(GregorianCalendar.HOUR_OF_DAY, 23);
        endDate.set(GregorianCalendar.MINUTE, 59);
        endDate.set(GregorianCalendar.SECOND, 59);
        endDate.set(GregorianCalendar.MILLISECOND, 999);
        String message = getString(R.string.analysis_period, DateFormatter.formatDate(getContext(), startDate.getTimeInMillis()), DateFormatter.formatDate(getContext(), endDate.getTimeInMillis()));

        analysisPeriodView.setText(message);

        String[] counterParams = { Item.Kind.GLUCOSE.name(), Item.RestMethod.DELETE.name(),
                String.valueOf(startDate.getTimeInMillis()), String.valueOf(endDate.getTimeInMillis())};
        // Runs synchronously, apart from the loader; the selection args are the glucose filter
        // plus the window bounds as millisecond strings.
        Cursor glucoseCursor = getContext().getContentResolver().query(EsystaContract.ItemsContract.CONTENT_URI,
                glucoseProjection,
                "kind = ? AND rest_method != ? AND event_date >= ? AND event_date <= ?",
                counterParams,
                "event_date DESC, ble_sequence_number DESC, cloud_id DESC");

        readingCount = glucoseCursor.getCount();
        averageMgdl = 0;

        if (readingCount > 0) {
            int value;
            // A fresh cursor starts before its first row, so moveToNext visits every row.
            while (glucoseCursor.moveToNext()) {
                value = Glucose.getValueInMgdlFromCursor(glucoseCursor);
                avg += value;
                // A value equal to a limit counts as in range.
                if (value < lowLimit) {
                    low++;
                } else if (value > highLimit) {
                    high++;
                }
            }

            averageMgdl = avg;
            // The integer sum is divided as a float and rounded: a sum of 1503 over 10 readings
            // gives 150.
            averageMgdl = Math.round((float) averageMgdl / readingCount);
            inRange = readingCount - high - low;

            updateUnitAndAverage();

            // In-range share as degrees: 20 readings with 3 low and 2 high leave 15 in range,
            // which gives 270.
            int endAngle = Math.round(360.0f * inRange / readingCount);

            // An unchanged angle keeps the current animation state, so a reload with the same
            // result does not replay it.
            if (percentage != endAngle) {
                percentage = endAngle;
                percentView.setText("0");
                setupAnimator();
                startAnimationIfReady();
            }
        } else {
            averageView.setText("--");
            percentView.setText("--");
        }

        // This cursor comes from the direct query, not from the loader, so it is closed here.
        glucoseCursor.close();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        animationDuration = resources.getInteger(android.R.integer.config_mediumAnimTime) * 3;
        animationDelay = resources.getInteger(android.R.integer.config_mediumAnimTime);

        highLimit = AppPreferences.getGlucoseLimitHigh(getContext());
        lowLimit = AppPreferences.getGlucoseLimitLow(getContext());

        redColor = ContextCompat.getColor(getContext(), R.color.red);
        orangeColor = ContextCompat.getColor(getContext(), R.color.orange);
        greenColor = ContextCompat.getColor(getContext(), R.color.green);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // "LIMIT 1" appended to the sort order limits the result to the newest row; equal
        // event_date values are ordered by ble_sequence_number, then cloud_id.
        return new CursorLoader(getContext(), EsystaContract.ItemsContract.CONTENT_URI,
                dateProjection,
                "kind = ? AND rest_method != ?",
                glucoseFilter,
                "event_date DESC, ble_sequence_number DESC, cloud_id DESC LIMIT 1");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A unit change only reformats the average and returns. A limit change stores the new
        // limit, resets percentage so the result re-animates, and restarts the loader so readings
        // are counted again. Other keys are ignored.
        if ("pref_glucose_unit".equals(key)) {
            updateUnitAndAverage();
            return;
        } else if ("pref_glucose_limit_high".equals(key)) {
            highLimit = AppPreferences.getGlucoseLimitHigh(getContext());
        } else if ("pref_glucose_limit_low".equals(key)) {
            lowLimit = AppPreferences.getGlucoseLimitLow(getContext());
        } else {
            return;
        }
        // Passes the new limits to the bar before the reload finishes.
        updateUnitAndAverage();
        percentage = -1;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_page_one, container, false);

        final TextView textHeadline = (TextView) v.findViewById(R.id.headline);
        textHeadline.setText(getString(R.string.headline_evaluation_for_days, 7));
        analysisPeriodView = (TextView) v.findViewById(R.id.analysis_period);
        stackBarView = (StackBarView) v.findViewById(R.id.stack_column_view);
        averageView = (TextView) v.findViewById(R.id.average);
        unitView = (TextView) v.findViewById(R.id.glucose_unit);
        chartView = (ChartView) v.findViewById(R.id.chart);
        percentView = (TextView) v.findViewById(R.id.percents);

        // Registered with the view and unregistered in onDestroyView, because the callbacks write
        // to the views.
        AppPreferences.registerPreferenceListener(getContext(), this);

        getLoaderManager().initLoader(0, null, this);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AppPreferences.unregisterPreferenceListener(getContext(), this);
        // Makes the next view build a new animation, even if the angle comes out the same.
        percentage = -1;
    }
}
