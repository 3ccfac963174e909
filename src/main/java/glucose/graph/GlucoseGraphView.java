/*
 * Draws a glucose chart over a span of whole days from a start time, with optional insulin dose
 * bars on a second vertical scale. The constructor stores the readings, doses, target range and
 * unit, and builds every paint and color once. onDraw then paints in order: the time axis with
 * hour and date labels, the zero line, the glucose guide lines and labels, the optional insulin
 * scale, the target band, the insulin bars, the glucose curve, and last the point markers and
 * status icons. x is linear in seconds from startTime, and y comes from valueToY. setRange and
 * setGlucoseUnit change state and call invalidate to repaint.
 */
package glucose.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Profile;

import app.log.DialogHelper;
import app.log.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GlucoseGraphView extends View {

    /**
     * Used only when drawing the status warning bitmap.
     */
    final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Controls both the right-hand insulin labels and the insulin bars in onDraw.
     */
    private boolean showDetails;
    /**
     * Glucose readings are drawn in list order, so the curve joins neighbours in this order and
     * does not sort by time.
     */
    ArrayList<GlucosePoint> glucoseReadings;
    ArrayList<InsulinPoint> insulinDoses;
    Profile.GlucoseUnit glucoseUnit;
    /**
     * Glucose guide values, in the same units as the point values and the range bounds. Each entry
     * is a multiple of the first, and onDraw uses only every third one.
     */
    ArrayList<Float> gridValues;
    /**
     * Tick values for the insulin scale drawn on the right edge.
     */
    ArrayList<Integer> labelValues;
    int halfPadding;
    int padding;
    Context context;
    String unitLabel;
    int colorNone;
    int colorGreen;
    int colorYellow;
    int colorRed;
    int colorBlue;
    int colorWhite;
    int colorBlack;
    int colorTurquoise;
    int colorSilver;
    int colorGrey;
    int colorPalmTree;
    int colorCamelRed;
    int colorCosmicCobalt;
    int colorPompadour;
    int colorBurningCoals;
    int colorOldPrune;
    // clock/time
    GregorianCalendar startTime;
    GregorianCalendar endTime;
    /**
     * Number of whole days shown. spanHours is this times 24 and sets the horizontal scale.
     */
    int days;
    // spanHours is used for drawing canvas
    int spanHours;
    // glucose values range low, high
    int rangeHigh;
    int rangeLow;
    /**
     * Reused for each midnight separator, and reset before every use.
     */
    Path path;
    // paint objects for drawing
    Paint dashedGridPaint;
    Paint gridPaint;
    Paint labelPaint;
    Paint guidePaint;
    Typeface mediumTypeface;
    Typeface regularTypeface;
    Paint valuePaint;
    Paint rangePaint;
    Paint linePaint;
    // glucose measurement points config
    int pointRadius;
    Paint pointPaint;
    int innerPointRadius;
    Paint innerPointPaint;
    // insulin bars config
    Paint barPaint;
    // measurement status warning
    Bitmap warningIcon;

    public GlucoseGraphView(Context context, GregorianCalendar start, int daysToRender,
                            boolean showDetailInsulin, int high, int low,
                            ArrayList<GlucosePoint> glucoseList, ArrayList<InsulinPoint> insulinList,
                            Profile.GlucoseUnit unit) {
        super(context);
        this.context = context;
        // clock time setup
        startTime = start;
        days = daysToRender;
        spanHours = days * 24;
        // The end time is a clone, so adding the span does not move the caller's start calendar.
        // For example, daysToRender 2 gives spanHours 48, and the end is 48 hours after start.
        endTime = (GregorianCalendar) startTime.clone();
        endTime.add(Calendar.HOUR, spanHours);
        // details
        showDetails = showDetailInsulin;
        // config values
        rangeHigh = high;
        rangeLow = low;
        glucoseReadings = glucoseList;
        insulinDoses = insulinList;
        glucoseUnit = unit;
        // values for y-axis being drawn as range label
        gridValues = new ArrayList<>();
        // With count % 3 == 0 in onDraw, only entries 3, 6, …, 18 get drawn: 54.0546, 108.1092,
        // 162.1638, 216.2184, 270.273 and 324.3276.
        gridValues.add(18.0182f);
        gridValues.add(36.0364f);
        gridValues.add(54.0546f);
        gridValues.add(72.0728f);
        gridValues.add(90.091f);
        gridValues.add(108.1092f);
        gridValues.add(126.084f);
        gridValues.add(144.1456f);
        gridValues.add(162.1638f);
        gridValues.add(180.182f);
        gridValues.add(198.2002f);
        gridValues.add(216.2184f);
        gridValues.add(234.2366f);
        gridValues.add(252.2548f);
        gridValues.add(270.273f);
        gridValues.add(288.2912f);
        gridValues.add(306.3094f);
        gridValues.add(324.3276f);
        gridValues.add(342.3458f);
        gridValues.add(360.364f);
        // insulin labels
        labelValues = new ArrayList<>();
        labelValues.add(10);
        labelValues.add(20);
        labelValues.add(30);
        labelValues.add(40);
        labelValues.add(50);
        // resources
        Resources resources = getResources();
        // around graph space
        halfPadding = resources.getDimensionPixelSize(R.dimen.default_half_padding);
        padding = resources.getDimensionPixelSize(R.dimen.default_padding);
        unitLabel = resources.getString(R.string.international_unit);
        // colors
        colorNone = ContextCompat.getColor(context, R.color.none);
        colorGreen = ContextCompat.getColor(context, R.color.green);
        colorYellow = ContextCompat.getColor(context, R.color.yellow);
        colorRed = ContextCompat.getColor(context, R.color.red);
        colorBlue = ContextCompat.getColor(context, R.color.blue);
        colorWhite = ContextCompat.getColor(context, R.color.white);
        colorBlack = ContextCompat.getColor(context, R.color.black);
        colorTurquoise = ContextCompat.getColor(context, R.color.turquoise);
        colorSilver = ContextCompat.getColor(context, R.color.silver);
        colorGrey = ContextCompat.getColor(context, R.color.grey);
        colorPalmTree = ContextCompat.getColor(context, R.color.palm_tree);
        colorCamelRed = ContextCompat.getColor(context, R.color.camel_red);
        colorCosmicCobalt = ContextCompat.getColor(context, R.color.cosmic_cobalt);
        colorPompadour = ContextCompat.getColor(context, R.color.pompadour);
        colorBurningCoals = ContextCompat.getColor(context, R.color.burning_coals);
        colorOldPrune = ContextCompat.getColor(context, R.color.old_prune);
        // grid color
        int gridColor = ContextCompat.getColor(context, R.color.graph_grid);
        // target area color
        int rangeColor = ContextCompat.getColor(context, R.color.graph_target_area);
        // label color
        int labelColor = ContextCompat.getColor(context, R.color.secondary_text);
        // label text size
        int labelFontSize = resources.getDimensionPixelSize(R.dimen.graph_text_size);
        // timeline/vertical grid
        path = new Path();
        dashedGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedGridPaint.setStyle(Style.STROKE);
        dashedGridPaint.setStrokeWidth(getResources().getDimension(R.dimen.graph_grid_line_width));
        dashedGridPaint.setColor(gridColor);
        // Dashes and gaps are each halfPadding pixels long, with a phase offset of 1.
        dashedGridPaint.setPathEffect(new DashPathEffect(new float[]{
                halfPadding, halfPadding}, 1));
        // zero line
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(getResources().getDimension(R.dimen.graph_grid_line_width));
        // label paint
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(labelFontSize);
        // horizontal guide lines
        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setColor(gridColor);
        guidePaint.setStrokeWidth(getResources().getDimension(R.dimen.graph_grid_line_width));
        // day labels below the graph
        mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        regularTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(getResources().getColor(R.color.primary_text));
        valuePaint.setTextSize(labelFontSize);
        valuePaint.setTextAlign(Align.CENTER);
        // range area background
        rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rangePaint.setColor(rangeColor);
        // glucose points line
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeWidth(resources.getDimension(R.dimen.graph_line_width));
        linePaint.setColor(ContextCompat.getColor(context, R.color.primary));
        // glucose points outer
        pointRadius = getResources().getDimensionPixelSize(R.dimen.graph_point_radius);
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(ContextCompat.getColor(context, R.color.primary));
        // glucose points inner
        innerPointRadius = getResources().getDimensionPixelSize(R.dimen.graph_inner_point_radius);
        innerPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPointPaint.setColor(Color.WHITE);
        // insulin bar
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStrokeWidth(getResources().getDimension(R.dimen.graph_bar_width));
        // measurement warning icon
        warningIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_warning_red_18dp);
    }

    /**
     * Canvas y grows downward, so the scaled value is rounded to whole pixels and subtracted from
     * the baseline. For example, yAxis 500, multiplier 1.5 and value 100 give 500 − 150 = 350.
     */
    float valueToY(float yAxis, float multiplier, float value) {
        return yAxis - Math.round(value * multiplier);
    }

    /**
     * Updates the target range and redraws the graph.
     */
    public void setRange(int high, int low) {
        rangeHigh = high;
        rangeLow = low;
        // Only schedules a redraw. The new band appears on the next onDraw.
        invalidate();
    }

    /**
     * Redraw the graph.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // redraw graph
        long millisInDay = 1000 * 60 * 60 * 24;
        // Equals spanHours * 3600, the span in seconds. For one day that is 86400 s, and a width
        // of 1080 px gives multiplierX 0.0125 px/s, so a reading 6 h after start lands at x 270.
        long spanSeconds = (spanHours * 3600000L) / 1000;
        float multiplierX = (float) getWidth() / spanSeconds;
        // Reserved strip under the plot, from top to bottom: padding, the date text, half of
        // padding (integer division), and the hour labels.
        float columnSpace = padding + valuePaint.getTextSize() + padding / 2 + labelPaint.getTextSize();
        float columnHeight = getHeight() - padding - columnSpace;
        float columnHeight2 = getHeight() - padding - columnSpace;
        // Equals getHeight() − columnSpace, so the plot runs from y = padding down to this
        // baseline.
        float zeroLine = columnHeight + padding;
        float zeroLine2 = columnHeight2 + padding;
        // 324.3276 is the top glucose guide value, so it maps to zeroLine − columnHeight =
        // padding, the top of the plot area.
        float multiplierY1 = columnHeight / 324.3276f;
        // Insulin scale: a value near 60 reaches the top, so the highest tick, 50, sits at about
        // five sixths of the column height.
        float multiplierY2 = columnHeight2 / 59.999996f;
        // Cloned so that advancing the runner by hours leaves startTime unchanged.
        GregorianCalendar runner = (GregorianCalendar) startTime.clone();
        long running = runner.getTimeInMillis();
        long startTimeinMillis = startTime.getTimeInMillis();
        long endTimeinMillis = endTime.getTimeInMillis();
        labelPaint.setTextAlign(Align.CENTER);
        int hour;
        int dayCount = 0;
        int dayOfWeek;
        float xPos;

        // horizontal axis as time spent (hours and days)
        while (running < endTimeinMillis) {
            hour = runner.get(Calendar.HOUR_OF_DAY);
            // Marks every 6 hours, and every 3 hours when only one day is shown.
            if ((hour == 0) || (hour == 6) || (hour == 12) || (hour == 18) || ((days == 1) && ((hour == 3) || (hour == 9) || (hour == 15) || (hour == 21)))) {
                // Integer division by 1000 drops the milliseconds before scaling to pixels.
                xPos = Math.round(((running - startTimeinMillis) / 1000) * multiplierX);
                if (hour == 0) {
                    // The first midnight seen gets no separator. This way a start at midnight does
                    // not draw a line on the left edge.
                    if (dayCount > 0) {
                        path.reset();
                        path.moveTo(xPos, zeroLine2);
                        path.lineTo(xPos, padding / 2);
                        canvas.drawPath(path, dashedGridPaint);
                    }
                    dayCount++;
                } else {
                    canvas.drawText(Integer.toString(hour), xPos, zeroLine + labelPaint.getTextSize(), labelPaint);
                    // The date goes only under noon, so it is centred within its day column.
                    // Weekend dates use the medium typeface.
                    if (hour == 12) {
                        dayOfWeek = runner.get(Calendar.DAY_OF_WEEK);
                        valuePaint.setTypeface((dayOfWeek == Calendar.SUNDAY) || (dayOfWeek == Calendar.SATURDAY) ? mediumTypeface : regularTypeface);
                        canvas.drawText(DateFormatter.formatDate(context, running), xPos, getHeight() - padding, valuePaint);
                    }
                }
            }
            runner.add(Calendar.HOUR_OF_DAY, 1);
            running += 1000 * 60 * 60;
        }

        // horizontal zero line
        canvas.drawLine(0, valueToY(zeroLine, multiplierY1, 0), getWidth(), valueToY(zeroLine, multiplierY1, 0), gridPaint);

        // y axis with horizontal lines for glucose or insulin
        labelPaint.setTextAlign(Align.LEFT);
        int count = 0;
        String text;

        // draw glucose range labels on the left
        for (float value : gridValues) {
            count++;
            // Selects every third entry, giving six guide lines. The top one, 324.3276, also
            // carries the unit name.
            if (count % 3 == 0) {
                canvas.drawLine(0, valueToY(zeroLine, multiplierY1, value), getWidth(), valueToY(zeroLine, multiplierY1, value), guidePaint);
                float printValue = value;
                // Positions always use the stored value, and only the label is converted. For
                // example, 54.0546 × 0.0555 ≈ 3.0, so the label reads 3, and 108.1092 gives 6.
                if (glucoseUnit == Profile.GlucoseUnit.MMOLL) {
                    printValue = value * 0.0555f;
                }
                text = Math.round(printValue) + (value == 324.3276f ? " " + glucoseUnit.getValue() : "");
                canvas.drawText(text, halfPadding, valueToY(zeroLine, multiplierY1, value) + labelPaint.getTextSize(), labelPaint);
            }
        }
        if (showDetails) {
            // draw insulin range labels on the right
            labelPaint.setTextAlign(Align.RIGHT);
            for (Integer value : labelValues) {
                // The top tick, 50, gets the unit label appended. Labels sit just below their y
                // position because the text size is added.
                text = Integer.toString(Math.round(value)) + (value == 50 ? " " + unitLabel : "");
                canvas.drawText(text, getWidth() - halfPadding, valueToY(zeroLine2, multiplierY2, value) + labelPaint.getTextSize(), labelPaint);
            }
        }

        // in target range area min to max
        canvas.drawRect(0, valueToY(zeroLine, multiplierY1, rangeLow), getWidth(), valueToY(zeroLine, multiplierY1, rangeHigh), rangePaint);

        // insulin config
        float insulinBarX;
        float insulinBarY;
        float previousX = 0;
        float previousY = 0;
        long previousMillis = 0;
        int linesCount = 0;

        // draw insulin bars on the glucose curve
        if (showDetails) {
            for (InsulinPoint point : insulinDoses) {
                // Only non-negative doses at or after startTime are drawn. Each one is a vertical
                // bar rising from the baseline to its value on the insulin scale.
                if (point.getValue() >= 0) {
                    long insulinMillis = point.getTime().getTimeInMillis();
                    if (insulinMillis >= startTimeinMillis) {
                        insulinBarX = Math.round(((insulinMillis - startTime.getTimeInMillis()) / 1000) * multiplierX);
                        insulinBarY = valueToY(zeroLine2, multiplierY2, point.getValue());
                        int currentInsulinColor;
                        // set the right color for drawing
                        if (Insulin.Color.GREEN == point.getColor()) {
                            currentInsulinColor = colorGreen;
                        } else if (Insulin.Color.YELLOW == point.getColor()) {
                            currentInsulinColor = colorYellow;
                        } else if (Insulin.Color.RED == point.getColor()) {
                            currentInsulinColor = colorRed;
                        } else if (Insulin.Color.BLUE == point.getColor()) {
                            currentInsulinColor = colorBlue;
                        } else if (Insulin.Color.WHITE == point.getColor()) {
                            currentInsulinColor = colorWhite;
                        } else if (Insulin.Color.BLACK == point.getColor()) {
                            currentInsulinColor = colorBlack;
                        } else if (Insulin.Color.TURQUOISE == point.getColor()) {
                            currentInsulinColor = colorTurquoise;
                        } else if (Insulin.Color.SILVER == point.getColor()) {
                            currentInsulinColor = colorSilver;
                        } else if (Insulin.Color.GREY == point.getColor()) {
                            currentInsulinColor = colorGrey;
                        } else if (Insulin.Color.PALM_TREE == point.getColor()) {
                            currentInsulinColor = colorPalmTree;
                        } else if (Insulin.Color.CAMEL_RED == point.getColor()) {
                            currentInsulinColor = colorCamelRed;
                        } else if (Insulin.Color.COSMIC_COBALT == point.getColor()) {
                            currentInsulinColor = colorCosmicCobalt;
                        } else if (Insulin.Color.POMPADOUR == point.getColor()) {
                            currentInsulinColor = colorPompadour;
                        } else if (Insulin.Color.BURNING_COALS == point.getColor()) {
                            currentInsulinColor = colorBurningCoals;
                        } else if (Insulin.Color.OLD_PRUNE == point.getColor()) {
                            currentInsulinColor = colorOldPrune;
                        } else {
                            currentInsulinColor = colorNone;
                        }
                        barPaint.setColor(currentInsulinColor);
                        canvas.drawLine(insulinBarX, zeroLine2, insulinBarX, insulinBarY, barPaint);
                    }
                }
            }
        }

        // ready draw glucose line curve
        for (GlucosePoint point : glucoseReadings) {
            long milli =  point.getTime().getTimeInMillis();
            xPos = Math.round(((milli - startTimeinMillis) / 1000) * multiplierX);
            float yPos = valueToY(zeroLine, multiplierY1, point.getValue());
            // connect only points less than a day apart
            if ((linesCount > 0) && (Math.abs(milli - previousMillis) < millisInDay)) {
                canvas.drawLine(previousX, previousY, xPos, yPos, linePaint);
            }
            linesCount++;
            previousX = xPos;
            previousY = yPos;
            previousMillis = milli;
        }

        // ready draw glucose points to measure
        for (GlucosePoint point : glucoseReadings) {
            long milli =  point.getTime().getTimeInMillis();
            xPos = Math.round(((milli - startTimeinMillis) / 1000) * multiplierX);
            float yPos = valueToY(zeroLine, multiplierY1, point.getValue());
            // draw outer circle
            if (milli >= startTimeinMillis) {
                canvas.drawCircle(xPos, yPos, pointRadius, pointPaint);
            }
            // draw inner circle
            if (milli >= startTimeinMillis) {
                canvas.drawCircle(xPos, yPos, innerPointRadius, innerPointPaint);
            }
            // draw measurements status warning
            Glucose.MeasurementStatus status = point.getStatus();
            // For LOW, the icon sits centred above the marker, with its bottom edge pointRadius
            // above the point and shifted down by 1 dp. For HIGH, the icon is pinned to the top
            // edge at y 0.
            if (Glucose.MeasurementStatus.LOW == status) {
                canvas.drawBitmap(warningIcon, xPos - warningIcon.getWidth() / 2, yPos - warningIcon.getHeight() - pointRadius + DialogHelper.dpToPx(context, 1.0f), bitmapPaint);
            } else if (Glucose.MeasurementStatus.HIGH == status) {
                canvas.drawBitmap(warningIcon, xPos - warningIcon.getWidth() / 2, 0, bitmapPaint);
            }
        }
    }

    /**
     * Change glucose unit on-the-fly
     */
    public void setGlucoseUnit(Profile.GlucoseUnit unit) {
        glucoseUnit = unit;
        invalidate();
    }

    /**
     * Holds one reading. The value is plotted directly on the glucose scale, so it must use the
     * same units as gridValues and the range bounds.
     */
    public static class GlucosePoint {

        private final GregorianCalendar time;
        private final float value;
        private final Glucose.MeasurementStatus status;

        public GlucosePoint(GregorianCalendar time, float value, Glucose.MeasurementStatus status) {
            this.time = time;
            this.value = value;
            this.status = status;
        }

        GregorianCalendar getTime() {
            return time;
        }

        float getValue() {
            return value;
        }

        Glucose.MeasurementStatus getStatus() {
            return status;
        }
    }

    /**
     * Holds one dose. The value is plotted on the insulin scale, and the color chooses the bar
     * paint.
     */
    public static class InsulinPoint implements Comparable<InsulinPoint> {

        private final GregorianCalendar time;
        private final float value;
        private final Insulin.Color color;

        public InsulinPoint(GregorianCalendar time, float value, Insulin.Color color) {
            this.time = time;
            this.value = value;
            this.color = color;
        }

        // higher values sort first
        @Override
        public int compareTo(InsulinPoint other) {
            // Returns −1 when this dose is larger and 1 otherwise, so sorting puts larger doses
            // first. It never returns 0, even for equal values.
            return value > other.getValue() ? -1 : 1;
        }

        GregorianCalendar getTime() {
            return time;
        }

        float getValue() {
            return value;
        }

        Insulin.Color getColor() {
            return color;
        }
    }
}
