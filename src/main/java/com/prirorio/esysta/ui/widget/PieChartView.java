/*
 * Draws a ring chart of up to three colored segments over a faint white track, all starting at the
 * top and running clockwise. The angles are cumulative end points in degrees: orange runs from 0
 * to firstAngle, green from firstAngle to secondAngle, and red from secondAngle to thirdAngle.
 * Each setter stores one angle and redraws, and reset clears all three. onMeasure fits the ring as
 * ChartView does.
 */
package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirorio.esysta.R;

import app.log.Logger;

public class PieChartView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint firstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thirdPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * getDimensionPixelSize rounds this to whole pixels, whereas ChartView keeps the fractional
     * dimension.
     */
    private final float strokeWidth;
    private final RectF arcRect;
    private float viewWidth;
    private float viewHeight;
    private float radius;
    private float firstAngle;
    private float secondAngle;
    private float thirdAngle;
    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.default_half_padding);

        backgroundPaint.setColor(ContextCompat.getColor(context, android.R.color.white));
        backgroundPaint.setAlpha(66);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        firstPaint.setColor(ContextCompat.getColor(context, R.color.orange));
        firstPaint.setStyle(Paint.Style.STROKE);
        firstPaint.setStrokeWidth(strokeWidth);
        // Butt caps end each segment flat at its angle, so adjoining segments meet without
        // overlapping.
        firstPaint.setStrokeCap(Paint.Cap.BUTT);

        secondPaint.setColor(ContextCompat.getColor(context, R.color.green));
        secondPaint.setStyle(Paint.Style.STROKE);
        secondPaint.setStrokeWidth(strokeWidth);
        secondPaint.setStrokeCap(Paint.Cap.BUTT);

        thirdPaint.setColor(ContextCompat.getColor(context, R.color.red));
        thirdPaint.setStyle(Paint.Style.STROKE);
        thirdPaint.setStrokeWidth(strokeWidth);
        thirdPaint.setStrokeCap(Paint.Cap.BUTT);

        arcRect = new RectF();
    }

    public void reset() {
        firstAngle = 0.0f;
        secondAngle = 0.0f;
        thirdAngle = 0.0f;
        invalidate();
    }

    public void setFirstAngle(float sweepAngle) {
        this.firstAngle = sweepAngle;
        invalidate();
    }

    public void setThirdAngle(float sweepAngle) {
        this.thirdAngle = sweepAngle;
        invalidate();
    }

    public void setSecondAngle(float sweepAngle) {
        this.secondAngle = sweepAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is drawn first so the segments cover it.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, backgroundPaint);
        // A segment is drawn only when its end passes the previous angle, e.g. 90, 200 and 270
        // give orange for 90 degrees, green for 110 from the right-hand side and red for 70.
        if(firstAngle > 0.0f) {
            canvas.drawArc(arcRect, -90.0f, firstAngle, false, firstPaint);
        }
        // A start comes from the previous angle even when that segment was skipped, e.g. 0, 0 and
        // 100 draw only red, from the top for 100 degrees.
        if(secondAngle > firstAngle) {
            canvas.drawArc(arcRect, -90.0f + firstAngle, secondAngle - firstAngle, false, secondPaint);
        }
        if(thirdAngle > secondAngle) {
            // Logs the red segment's start and sweep on every draw that includes it.
            Logger.debug("Hypo  ", (-90.0f + secondAngle) + " to " + (thirdAngle - secondAngle));
            canvas.drawArc(arcRect, -90.0f + secondAngle, thirdAngle - secondAngle, false, thirdPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Measured as in ChartView: the size follows the latest measure, and the arc is inset by half the stroke.
        viewWidth = width;
        viewHeight = height;
        float left = strokeWidth / 2;
        float top = strokeWidth / 2;
        float right = viewWidth - (strokeWidth / 2);
        float bottom = viewHeight - (strokeWidth / 2);
        if(viewWidth < viewHeight) {
            radius = (viewWidth - strokeWidth) / 2;
            top = (viewHeight / 2) - radius;
            bottom = (viewHeight / 2) + radius;
        } else {
            radius = (viewHeight - strokeWidth) / 2;
            left = (viewWidth / 2) - radius;
            right = (viewWidth / 2) + radius;
        }
        arcRect.set(left, top, right, bottom);
        setMeasuredDimension(width, height);
    }
}
