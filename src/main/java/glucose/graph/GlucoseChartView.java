/*
 * Draws a two-part time chart over the span starting at startTime. Glucose readings go in the
 * upper three fifths as a connected line with points, and insulin doses go below as vertical bars.
 * onDraw paints in layers: hour labels and day dividers, then grid and guide lines, the
 * normal-range band, insulin bars, glucose lines, and finally points and warning icons, so later
 * layers cover earlier ones. Paints, lists, sizes and times come from GlucoseGraphView fields.
 * Touches pass through a GestureDetector, and taps or long presses map the x position to a day
 * index that is only logged.
 */
package glucose.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Profile;

import app.log.DateFormatter;
import app.log.DialogHelper;
import app.log.Logger;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class GlucoseChartView extends GlucoseGraphView {

    /**
     * Used for every log entry here, directly and through getLogTag.
     */
    private static final String TAG = "b";

    private GestureDetector gestureDetector = null;
    /**
     * These four touch coordinates are only reset to zero after a touch has been mapped to a day.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;
    private float touchEndX = 0;
    private float touchEndY = 0;

    /**
     * Chart view constructor
     */
    public GlucoseChartView(Context context, GregorianCalendar startTime, int spannedHours,
                            boolean isDestroyed, int rangeLow, int rangeHigh, ArrayList<GlucosePoint> glucosePoints,
                            ArrayList<InsulinPoint> insulinPoints, Profile.GlucoseUnit glucoseUnit) {
        super(context, startTime, spannedHours, isDestroyed, rangeLow, rangeHigh, glucosePoints, insulinPoints, glucoseUnit);

        // The listener reads gestureDetector at touch time, not at registration, so assigning the
        // detector after this listener is set still works.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return getGestureDetector(GlucoseChartView.this).onTouchEvent(event);
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            // Returning true on the down event keeps the touch sequence coming to the detector;
            // otherwise it could not recognise taps or long presses.
            public boolean onDown(MotionEvent e) {
                Logger.log(getLogTag(), "Single Tap down event");
                return true;
            }

            // A double tap is only logged and opens no details.
            public boolean onDoubleTap(MotionEvent e) {
                Logger.log(getLogTag(), "Double Tap event");
                return true;
            }

            // Long press and single tap up share handleTouchOpenDetails, so either gesture maps
            // the touch to a day.
            public void onLongPress(MotionEvent e) {
                Logger.log(getLogTag(), "Long Press event");
                handleTouch(GlucoseChartView.this, e);
            }

            public boolean onSingleTapUp(MotionEvent e) {
                Logger.log(getLogTag(), "Single Tap up event");
                handleTouch(GlucoseChartView.this, e);
                return true;
            }
        });
            // Long-press detection must be on, or onLongPress is never reported.
            gestureDetector.setIsLongpressEnabled(true);

    }

    /**
     * These static helpers let the anonymous listeners reach this view's private detector, tag and
     * touch handler.
     */
    static GestureDetector getGestureDetector(GlucoseChartView view) {
        return view.gestureDetector;
    }
    static boolean handleTouch(GlucoseChartView view, MotionEvent event) {
        return view.handleTouchOpenDetails(event);
    }
    static String getLogTag() {
        return TAG;
    }

    /**
     * Maps the touch x to a day index inside the plot band, which runs from 40 px to width minus
     * 40 px. For example, width 1080 gives xWidth 1000; with 7 days, dayWidth is 142 by integer
     * division, and x 500 gives (500 - 40) / 142 = 3, so the date is startTime plus 3 days. The
     * result is only logged, and the method returns true whether or not the touch was inside the
     * band.
     */
    private boolean handleTouchOpenDetails(MotionEvent event) {
        String s;

        s = "handleTouchOpenDetailsEvent";
        Logger.log(TAG, s);
        // Haptic feedback fires before the border check, so touches near the edges still vibrate.
        performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        float x1 = event.getX();
        s = "x/y" + event.getX() + "/" + event.getY();
        Logger.log(TAG, s);
        // x needs to be between the left and the right border
        if ((x1 > 40)
                && (x1 < (getWidth() - 40))) {
            int xWidth = (getWidth() - 40) - 40;
            int dayWidth = xWidth / days;
            int day = (int)((x1 - 40)/ dayWidth);
            //calculated date = start date + day
            GregorianCalendar nextDay = (GregorianCalendar)startTime.clone();

            nextDay.add(GregorianCalendar.DAY_OF_MONTH, day);
            s = "day=" + day;
            Logger.log(TAG, s);
            s = "day=" + nextDay;
            Logger.log(TAG, s);
            touchStartX = 0;
            touchStartY = 0;
            touchEndX = 0;
            touchEndY = 0;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The height is divided between the two graphics:
        // 3/5 for the glucose data and the rest for the insulin data

        float xScale = (float)getWidth() / (this.spanHours * 60 * 60 * 1000L / 1000L);
        // xScale above gives pixels per second of the span: 1080 px over 24 hours is 1080 / 86400
        // = 0.0125 px/s. upperYOffset reserves the top strip for one line of value text, half a
        // padding, and one line of label text.
        float upperYOffset = this.padding
                + valuePaint.getTextSize()
                + this.padding / 2
                + labelPaint.getTextSize();
        // With height 1000 and padding 20, (980 / 5) * 3 = 588; the top strip is then subtracted
        // to give the glucose drawing height.
        float glucoseHeight = ((getHeight() - this.padding) / 5f * 3) - upperYOffset;
        // The insulin graph takes whatever height remains after padding, the glucose graph and the
        // top strip.
        float insulinHeight = getHeight() - this.padding - glucoseHeight - upperYOffset;
        // These are the y positions of value zero for each graph, and valueToY measures upward
        // from them.
        float glucoseYOffset = this.padding + glucoseHeight;
        float insulinYOffset = this.padding + glucoseHeight + insulinHeight;
        // Scaled so that a glucose value of 324.3276 fills glucoseHeight, and an insulin value of
        // 59.999996 fills insulinHeight.
        float glucoseYScale = glucoseHeight / 324.3276f;
        float insulinYScale = insulinHeight / 59.999996f;

        // root walks the span one hour at a time, and timeCount follows it in milliseconds.
        GregorianCalendar root = (GregorianCalendar)startTime.clone();
        long timeCount = root.getTimeInMillis();
        long startTimeMillis = startTime.getTimeInMillis();
        long endTimeMillis = endTime.getTimeInMillis();
        int dayCount = 0;

        labelPaint.setTextAlign(Paint.Align.CENTER);
        while (timeCount < endTimeMillis) {
            // hour labels every 6 hours, every 3 hours when a single day is shown
            int curentHour = root.get(GregorianCalendar.HOUR_OF_DAY);
            if (   (curentHour == 0)
                    || (curentHour == 6)
                    || (curentHour == 12)
                    || (curentHour == 18)
                    || ((days == 1) && (curentHour == 3))
                    || ((days == 1) && (curentHour == 9))
                    || ((days == 1) && (curentHour == 15))
                    || ((days == 1) && (curentHour == 21))) {
                //calculate a x-axis positional offset based on the timeCount
                float xOffset = Math.round(((timeCount - startTimeMillis) / 1000L) * xScale);
                // Midnight gets no hour label. From the second midnight onward it gets a dashed
                // divider across both graphs; the first midnight the loop meets (dayCount 0) gets
                // none.
                if (curentHour == 0) {
                    if (dayCount > 0) {
                        // draw dashedGrid lines to differentiate days
                        path.reset();
                        path.moveTo(xOffset, insulinYOffset);
                        path.lineTo(xOffset, (float) (padding / 2));
                        canvas.drawPath(path, dashedGridPaint);
                    }
                    dayCount++;
                } else {
                    // The same hour label is drawn just below the zero line of each graph.
                    canvas.drawText(Integer.toString(curentHour), xOffset, glucoseYOffset + labelPaint.getTextSize(), labelPaint);
                    canvas.drawText(Integer.toString(curentHour), xOffset, insulinYOffset + labelPaint.getTextSize(), labelPaint);
                    // The date is written once per day, at the noon position, along the bottom
                    // edge, in the medium typeface on Saturday and Sunday.
                    if (curentHour == 12) {
                        // weekend days get the medium typeface
                        int currentDayOfWeek = root.get(GregorianCalendar.DAY_OF_WEEK);
                        if ((currentDayOfWeek == GregorianCalendar.SATURDAY) || (currentDayOfWeek == GregorianCalendar.SUNDAY)) {
                            valuePaint.setTypeface(mediumTypeface);
                        } else {
                            valuePaint.setTypeface(regularTypeface);
                        }
                        canvas.drawText(DateFormatter.formatDate(context,timeCount), xOffset, getHeight() - padding, valuePaint);
                    }
                }
            }
            root.add(GregorianCalendar.HOUR_OF_DAY, 1);
            timeCount = root.getTimeInMillis();
        }
        // Solid zero line of the glucose graph.
        canvas.drawLine(0.0f, valueToY(glucoseYOffset, glucoseYScale, (float) 0), (float) getWidth(), valueToY(glucoseYOffset, glucoseYScale, (float) 0), gridPaint);

        // The y-axis labels are left-aligned at halfPadding, unlike the centred hour labels.
        labelPaint.setTextAlign(Paint.Align.LEFT);
        int dashedGridLineCountGlucose = 0;
        Iterator<Float> gridValueIterator = this.gridValues.iterator();
        while (gridValueIterator.hasNext()) {
            float gridValue = (float) gridValueIterator.next();
            // Only every third grid value gets a line and a label: with nine values, these are the
            // 3rd, 6th and 9th.
            dashedGridLineCountGlucose++;
            // only every third grid value gets a line and a label
            if(dashedGridLineCountGlucose%3 == 0)  {
                // draw horizontal line graph
                canvas.drawLine(0, valueToY(glucoseYOffset, glucoseYScale, gridValue), getWidth(), valueToY(glucoseYOffset, glucoseYScale, gridValue), guidePaint);
                float tempGridValue = 0;
                // Convert mg/dl to mmol/L
                if (glucoseUnit == Profile.GlucoseUnit.MMOLL) {
                    // For mmol/L, for example, 180 * 0.0555 = 9.99, which is labelled 10.
                    tempGridValue = (gridValue * 0.0555f);
                } else {
                    tempGridValue = gridValue;
                }
                // Labels are whole numbers. The unit suffix is added only to the label whose grid
                // value equals 324.3276, the value that fills the glucose height.
                tempGridValue = Math.round(tempGridValue);
                //The y axis text on the left side
                canvas.drawText(Integer.toString((int) tempGridValue) + ((gridValue == 324.3276f) ? " " + glucoseUnit.getValue() : ""), halfPadding, valueToY(glucoseYOffset, glucoseYScale, gridValue) + labelPaint.getTextSize(), labelPaint);
            }
        }
        // Solid zero line of the insulin graph. Each insulin label value below gets a guide line,
        // and the value 50 also carries unitLabel.
        canvas.drawLine(0, valueToY(insulinYOffset, insulinYScale, (float) 0), getWidth(), valueToY(insulinYOffset, insulinYScale, (float) 0), gridPaint);

        Iterator<Integer> labelValueIterator = this.labelValues.iterator();
        while (labelValueIterator.hasNext()) {
            int labelValue = labelValueIterator.next();
            // guidePaint - paints the lines
            canvas.drawLine(0, valueToY(insulinYOffset, insulinYScale, (float) labelValue), getWidth(), valueToY(insulinYOffset, insulinYScale, (float) labelValue), guidePaint);
            //The Y axis value marker of the insulin graphics on the left side
            canvas.drawText(Integer.toString(labelValue) + ((labelValue == 50) ? " " + unitLabel : ""), halfPadding, valueToY(insulinYOffset, insulinYScale, (float) labelValue) + labelPaint.getTextSize(), labelPaint);
        }
        //The normal range is painted over the glucose graphic
        canvas.drawRect(0, valueToY(glucoseYOffset, glucoseYScale, (float) this.rangeLow), getWidth(), valueToY(glucoseYOffset, glucoseYScale, (float) this.rangeHigh), this.rangePaint);

        long xStartTimeInMillis  =startTime.getTimeInMillis();
        // the actual drawing
        for (InsulinPoint insulinPoint : this.insulinDoses) {
            // Negative doses and doses before the start time are skipped. Each remaining dose
            // becomes a vertical bar rising from the insulin zero line to its value.
            if (insulinPoint.getValue() < 0.0f) {
                continue;
            }
            long insulinTime =  insulinPoint.getTime().getTimeInMillis();
            if (insulinTime < xStartTimeInMillis )  {
                continue;
            }
            // x = round(((insulinTime - startTime) / 1000L) * scale)
            float x = (float) Math.round(((insulinTime - startTime.getTimeInMillis()) / 1000L) * xScale);
            float y = valueToY(insulinYOffset, insulinYScale, insulinPoint.getValue());
            // The bar colour follows the dose's Insulin.Color, and any colour not listed here
            // falls back to colorNone.
            if (Insulin.Color.GREEN == insulinPoint.getColor()) {
                barPaint.setColor(colorGreen);
            } else if (Insulin.Color.YELLOW == insulinPoint.getColor()) {
                barPaint.setColor(colorYellow);
            } else if (Insulin.Color.RED == insulinPoint.getColor()) {
                barPaint.setColor(colorRed);
            } else if (Insulin.Color.BLUE == insulinPoint.getColor()) {
                barPaint.setColor(colorBlue);
            } else if (Insulin.Color.WHITE == insulinPoint.getColor()) {
                barPaint.setColor(colorWhite);
            } else if (Insulin.Color.BLACK == insulinPoint.getColor()) {
                barPaint.setColor(colorBlack);
            } else if (Insulin.Color.GREY == insulinPoint.getColor()) {
                barPaint.setColor(colorGrey);
            } else if (Insulin.Color.TURQUOISE == insulinPoint.getColor()) {
                barPaint.setColor(colorTurquoise);
            } else if (Insulin.Color.SILVER == insulinPoint.getColor()) {
                barPaint.setColor(colorSilver);
            } else if (Insulin.Color.PALM_TREE == insulinPoint.getColor()) {
                barPaint.setColor(colorPalmTree);
            } else if (Insulin.Color.CAMEL_RED == insulinPoint.getColor()) {
                barPaint.setColor(colorCamelRed);
            } else if (Insulin.Color.COSMIC_COBALT == insulinPoint.getColor()) {
                barPaint.setColor(colorCosmicCobalt);
            } else if (Insulin.Color.POMPADOUR == insulinPoint.getColor()) {
                barPaint.setColor(colorPompadour);
            } else if (Insulin.Color.BURNING_COALS == insulinPoint.getColor()) {
                barPaint.setColor(colorBurningCoals);
            } else if (Insulin.Color.OLD_PRUNE == insulinPoint.getColor()) {
                barPaint.setColor(colorOldPrune);
            } else {
                barPaint.setColor(colorNone);
            }
            // Draw line from yOffset to y for each insulin point
            canvas.drawLine(x, insulinYOffset, x, y, barPaint);
        }

        // First pass: each reading is joined to the previous one in list order when they are less
        // than 24 hours apart. For example, readings at 08:00 and at 09:00 the next day (25 hours
        // apart) are not joined, so the line breaks there.
        int i = 0;
        long lastTime = 0;
        float lastX = 0;
        float lastY = 0;
        for (GlucosePoint glucosePoint : this.glucoseReadings) {
            long time = glucosePoint.getTime().getTimeInMillis();
            float x = Math.round(((time - startTimeMillis) / 1000L) * xScale);
            float y = valueToY(glucoseYOffset, glucoseYScale,  glucosePoint.getValue());
            // points less than a day apart are connected
            if ((i > 0) && (Math.abs(time - lastTime) < 24 * 60 * 60 * 1000)) {
                canvas.drawLine(lastX, lastY, x, y, linePaint);
            }
            i++;
            lastTime = time;
            lastX = x;
            lastY = y;
        }
        // Second pass, after all lines, so points are drawn on top of them. Points are drawn only
        // for readings at or after the start time.
        for (GlucosePoint value : this.glucoseReadings) {
            long time = value.getTime().getTimeInMillis();
            float x = Math.round(((time - startTimeMillis) / 1000L) * xScale);
            float y =  valueToY(glucoseYOffset, glucoseYScale,  value.getValue());
            // the outer diameter of a point.
            if (time >= xStartTimeInMillis){
                canvas.drawCircle(x, y, pointRadius, this.pointPaint);
            }
            //the inner diameter of a point.
            if (time >= xStartTimeInMillis){
                canvas.drawCircle(x, y, innerPointRadius, this.innerPointPaint);
            }
            Glucose.MeasurementStatus status = value.getStatus();
            // A LOW reading gets the warning icon centred just above its point, nudged down by 1
            // dp. A HIGH reading gets it at the top edge of the view.
            if (Glucose.MeasurementStatus.LOW == status) {
                // warningIcon for low readings
                canvas.drawBitmap(warningIcon, x - warningIcon.getWidth() / 2, (y - warningIcon.getHeight()) - pointRadius + DialogHelper.dpToPx(context,1.0f), bitmapPaint);
            } else if (Glucose.MeasurementStatus.HIGH == status) {
                //warningIcon for high readings
                canvas.drawBitmap(warningIcon, x - warningIcon.getWidth() / 2, 0, bitmapPaint);
            }
        }
    }
}
