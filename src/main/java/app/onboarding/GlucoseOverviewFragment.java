/*
 * Shows a seven-day glucose breakdown: a loader fetches the date of the newest non-deleted glucose
 * item, then onLoadFinished derives a window ending on that day, queries the values inside it and
 * buckets them into below 54, above 180 and in between (mg/dL). When any bucket count differs from
 * the previous load, the circles are reset and a chained pie-chart and circle animation is
 * rebuilt. The animation starts only while the page is marked visible, from onLoadFinished,
 * setUserVisibleHint or onResume, and animationFinished keeps a completed run from replaying. A
 * preference listener refreshes the range labels when the glucose unit changes.
 */
package app.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.log.AppPreferences;
import app.log.DateFormatter;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract.ItemsContract;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.ui.widget.PieChartView;

import java.util.Calendar;
import java.util.GregorianCalendar;


public class GlucoseOverviewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared selection arguments: only glucose items whose rest method is not DELETE count, both
     * for the latest date and for the window query.
     */
    private static final String[] kindArgs = {Item.Kind.GLUCOSE.name(), Item.RestMethod.DELETE.name()};
    private static final String[] dateProjection = {"event_date"};

    private static final String[] valueProjection = {"glucose_value_mgdl"};

    private int totalCount;
    /**
     * -1 can never equal a real count, so the first load always counts as a change and builds the
     * animation.
     */
    private int hypoCount = -1;
    private int targetCount = -1;
    private int hyperCount = -1;
    private int animationDuration;
    /**
     * Set by the animation's end listener and cleared when a new set is built; playAnimation
     * refuses to start while it is true.
     */
    private boolean animationFinished;
    private AnimatorSet animatorSet;

    private View targetCircle;
    private View hyperCircle;
    private View hypoCircle;
    private LinearInterpolator linearInterpolator;
    private OvershootInterpolator overshootInterpolator;
    private TextView analysisPeriodText;
    private TextView countText;
    private TextView hypoCountText;
    private TextView targetCountText;
    private TextView hyperCountText;
    private PieChartView pieChart;
    private int startDelay;
    private TextView helperHyperText;
    private TextView helperHypoText;
    /**
     * Last value passed to setUserVisibleHint; false until the host reports the page visible.
     */
    private boolean visibleToUser;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // LIMIT 1 is appended to the sort order so the loader returns only the newest row,
        // breaking date ties by sequence number and then cloud id.
        return new CursorLoader(getContext(), ItemsContract.CONTENT_URI, dateProjection, "kind = ? AND rest_method != ?",
                kindArgs, "event_date DESC, ble_sequence_number DESC, cloud_id DESC LIMIT 1");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // set analysis period
        Calendar latestDataCalendar = new GregorianCalendar();
        // With no glucose data the window is anchored on the current time instead.
        if (data.moveToFirst()) {
            latestDataCalendar.setTimeInMillis(Item.getEventDateTimeInMillisFromCursor(data));
        }
        Calendar startAnalysisPeriod = new GregorianCalendar();
        startAnalysisPeriod.setTimeInMillis(latestDataCalendar.getTimeInMillis());
        // Going back six days and to midnight gives seven calendar days including the latest one;
        // for a newest value on the 10th at 14:30 the window runs from the 4th 00:00:00.000 to the
        // 10th 23:59:59.999.
        startAnalysisPeriod.add(Calendar.DAY_OF_MONTH, -6);
        startAnalysisPeriod.set(Calendar.HOUR_OF_DAY, 0);
        startAnalysisPeriod.set(Calendar.MINUTE, 0);
        startAnalysisPeriod.set(Calendar.SECOND, 0);
        startAnalysisPeriod.set(Calendar.MILLISECOND, 0);
        Calendar endAnalysisPeriod = new GregorianCalendar();
        endAnalysisPeriod.setTimeInMillis(latestDataCalendar.getTimeInMillis());
        endAnalysisPeriod.set(Calendar.HOUR_OF_DAY, 23);
        endAnalysisPeriod.set(Calendar.MINUTE, 59);
        endAnalysisPeriod.set(Calendar.SECOND, 59);
        endAnalysisPeriod.set(Calendar.MILLISECOND, 999);
        String analysisPeriod = getString(R.string.analysis_period,
                DateFormatter.formatPeriodDate(getContext(), startAnalysisPeriod.getTimeInMillis()),
                DateFormatter.formatPeriodDate(getContext(), endAnalysisPeriod.getTimeInMillis()));
        analysisPeriodText.setText(analysisPeriod);
        // count glucose values per range within the analysis period
        final String[] selectionArgs = {Item.Kind.GLUCOSE.name(), Item.RestMethod.DELETE.name(), String.valueOf(startAnalysisPeriod.getTimeInMillis()), String.valueOf(endAnalysisPeriod.getTimeInMillis())};
        // This second query runs directly on the content resolver rather than through a loader,
        // and both date bounds are inclusive.
        Cursor cursor = getContext().getContentResolver().query(ItemsContract.CONTENT_URI, valueProjection, "kind = ? AND rest_method != ? AND event_date >= ? AND event_date <= ?", selectionArgs, "event_date DESC, ble_sequence_number DESC, cloud_id DESC");
        totalCount = cursor.getCount();

        boolean changed = false;
        int newHypoCount = 0;
        int newTargetCount = 0;
        int newHyperCount = 0;
        while (cursor.moveToNext()) {
            float value = Glucose.getValueInMgdlFromCursor(cursor);
            // Values are read in mg/dL whatever unit is displayed, so the bounds are fixed;
            // exactly 54 or exactly 180 counts as target.
            if (value < 54.0F) {
                newHypoCount++;
            } else if (value > 180.0F) {
                newHyperCount++;
            } else {
                newTargetCount++;
            }
        }
        cursor.close();
        // Each count is compared with the previous load so that an unchanged reload leaves a
        // running or finished animation alone.
        if (hypoCount != newHypoCount) {
            hypoCount = newHypoCount;
            changed = true;
        }
        if (targetCount != newTargetCount) {
            targetCount = newTargetCount;
            changed = true;
        }
        if (hyperCount != newHyperCount) {
            hyperCount = newHyperCount;
            changed = true;
        }
        // The texts are refreshed on every load, even when no count changed.
        countText.setText(String.valueOf(totalCount));
        hyperCountText.setText(String.valueOf(hyperCount));
        targetCountText.setText(String.valueOf(targetCount));
        hypoCountText.setText(String.valueOf(hypoCount));
        if (changed) {
            // reset & start animations
            resetCircles();
            // The circle animators hold only end values, so they grow from whatever scale and
            // alpha the circles have when the set starts; resetting first gives them the
            // half-size, transparent starting point.
            createAnimations();
            if (visibleToUser) {
                playAnimation();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_two, container, false);

        TextView headline = view.findViewById(R.id.headline);
        // The seven in the headline matches the six-day offset plus the latest day used in
        // onLoadFinished.
        headline.setText(getString(R.string.headline_evaluation_for_days, 7));

        analysisPeriodText = view.findViewById(R.id.analysis_period);

        pieChart = view.findViewById(R.id.pie_chart);

        countText = view.findViewById(R.id.count);
        hyperCircle = view.findViewById(R.id.hyper_circle);
        targetCircle = view.findViewById(R.id.target_circle);
        hypoCircle = view.findViewById(R.id.hypo_circle);
        hyperCountText = view.findViewById(R.id.hyper_count);
        targetCountText = view.findViewById(R.id.target_count);
        hypoCountText = view.findViewById(R.id.hypo_count);

        helperHyperText = view.findViewById(R.id.helper_hyper);
        helperHypoText = view.findViewById(R.id.helper_hypo);
        updateRangeLabels();

        // Circles start hidden and half size so nothing shows before the animation runs.
        resetCircles();
        // A new view needs a new animation even when the loader redelivers the same counts.
        hypoCount = -1;
        // Registered here and unregistered in onDestroy.
        AppPreferences.registerPreferenceListener(getContext(), this);

        // initLoader's data arrives through onLoadFinished, which needs every view looked up
        // above.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    private void updateRangeLabels() {
        int unit;
        Profile.GlucoseUnit glucoseUnit = AppPreferences.getGlucoseUnit(getContext());
        // Only the numbers in the labels switch: mmol/L shows 10 and 3, mg/dL shows 180 and 54,
        // each followed by the unit's own text from getValue.
        if (Profile.GlucoseUnit.MMOLL == glucoseUnit) {
            unit = 10;
        } else {
            unit = 180;
        }
        helperHyperText.setText(getString(R.string.hyper_range, unit, glucoseUnit.getValue()));

        if (Profile.GlucoseUnit.MMOLL == glucoseUnit) {
            unit = 3;
        } else {
            unit = 54;
        }
        helperHypoText.setText(getString(R.string.hypo_range, unit, glucoseUnit.getValue()));
    }

    private void createAnimations() {
        // Cancelling an AnimatorSet also fires onAnimationEnd, which sets animationFinished;
        // clearing the flag afterwards is what lets the new set play.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        animationFinished = false;
        pieChart.reset();
        // Angles are cumulative: hyper fills 0 to firstAngle, target firstAngle to secondAngle,
        // hypo the rest up to 360. For 20 values with 5 hyper and 12 target, firstAngle is 90,
        // secondAngle is 306 and hypo takes 306 to 360, 54 degrees for 3 values. With no values
        // every angle stays 0 instead of dividing by zero.
        float firstAngle = totalCount == 0 ? 0 : 360.f / totalCount * hyperCount;
        float secondAngle = totalCount == 0 ? 0 : 360.f / totalCount * (hyperCount + targetCount);

        // Each slice sweeps linearly while its circle pops in with an overshoot over the same
        // duration.
        ValueAnimator animator1 = ValueAnimator.ofFloat(0, firstAngle);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                pieChart.setFirstAngle(value);
            }
        });
        Animator animator2 = ObjectAnimator.ofPropertyValuesHolder(hyperCircle,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1));

        animator1.setDuration(animationDuration);
        animator1.setInterpolator(linearInterpolator);

        animator2.setDuration(animationDuration);
        animator2.setInterpolator(overshootInterpolator);

        ValueAnimator animator3 = ValueAnimator.ofFloat(firstAngle, secondAngle);
        animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                pieChart.setSecondAngle(value);
            }
        });
        Animator animator4 = ObjectAnimator.ofPropertyValuesHolder(targetCircle,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1));

        animator3.setDuration(animationDuration);
        animator3.setInterpolator(linearInterpolator);

        animator4.setDuration(animationDuration);
        animator4.setInterpolator(overshootInterpolator);

        ValueAnimator animator5 = ValueAnimator.ofFloat(secondAngle, totalCount == 0 ? 0 : 360);
        animator5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                pieChart.setThirdAngle(value);
            }
        });
        Animator animator6 = ObjectAnimator.ofPropertyValuesHolder(hypoCircle,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1));

        animator5.setDuration(animationDuration);
        animator5.setInterpolator(linearInterpolator);

        animator6.setDuration(animationDuration);
        animator6.setInterpolator(overshootInterpolator);

        animatorSet = new AnimatorSet();
        // The three stages run one after another: hyper slice and circle first, target after the
        // hyper slice, hypo after the target slice.
        animatorSet.play(animator1).with(animator2);
        animatorSet.play(animator3).with(animator4).after(animator1);
        animatorSet.play(animator5).with(animator6).after(animator3);

        // The start delay applies once to the whole set, not to each stage.
        animatorSet.setStartDelay(startDelay);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animationFinished = true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Duration and start delay both use the platform's medium animation time; they are set
        // here because onCreate runs before onCreateView starts the load that builds the
        // animations.
        animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        linearInterpolator = new LinearInterpolator();
        overshootInterpolator = new OvershootInterpolator();
        startDelay = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    private void resetCircles() {
        // These are the values the circle animators start from: half size and transparent, growing
        // to full size and opaque.
        hyperCircle.setAlpha(0);
        hyperCircle.setScaleX(.5f);
        hyperCircle.setScaleY(.5f);
        targetCircle.setAlpha(0);
        targetCircle.setScaleX(.5f);
        targetCircle.setScaleY(.5f);
        hypoCircle.setAlpha(0);
        hypoCircle.setScaleX(.5f);
        hypoCircle.setScaleY(.5f);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can arrive before onCreateView; playAnimation then does nothing because no set
        // exists yet, and the stored flag lets onLoadFinished start it later.
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            playAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a set that was built while the fragment was paused, provided the page is still
        // marked visible.
        if (visibleToUser) {
            playAnimation();
        }
    }

    private void playAnimation() {
        // Starts only an existing set that is neither running nor finished, so repeated visibility
        // changes do not replay it.
        if (animatorSet != null && !animatorSet.isRunning() && !animationFinished) {
            animatorSet.start();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the labels depend on the unit; the counts are already in mg/dL and are not
        // reloaded.
        if ("pref_glucose_unit".equals(key)) {
            updateRangeLabels();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreateView.
        AppPreferences.unregisterPreferenceListener(getContext(), this);
    }
}
