/*
 * Draws a progress ring: a faint white circle as the track, with an arc over it that starts at the
 * top and runs clockwise for the set number of degrees. setProgress and reset change the arc and
 * its color and redraw. onMeasure fits the ring into the view's smaller side.
 */
package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prirorio.esysta.R;

public class ChartView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Taken from the default_half_padding dimension. onMeasure insets the ring by half of it so
     * the stroke stays inside the view.
     */
    private final float strokeWidth;
    private final RectF arcRect;
    private float viewWidth;
    private float viewHeight;
    private float radius;
    private float sweepAngle;
    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = getResources().getDimension(R.dimen.default_half_padding);
        backgroundPaint.setColor(Color.WHITE);
        // Alpha 66 of 255 keeps the track faint under the progress arc.
        backgroundPaint.setAlpha(66);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        arcRect = new RectF();
    }

    public void reset() {
        sweepAngle = 0.0f;
        progressPaint.setColor(Color.WHITE);
        invalidate();
    }

    /**
     * sweepAngle is in degrees, e.g. 180 draws half the ring; 0 or less draws no arc.
     */
    public void setProgress(float sweepAngle, int color) {
        this.sweepAngle = sweepAngle;
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, backgroundPaint);
        if(sweepAngle > 0.0f) {
            // -90 degrees is the top of the circle, and positive sweeps turn clockwise.
            canvas.drawArc(arcRect, -90, sweepAngle, false, progressPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The stored size follows the latest spec, so the ring fits the size the view reports.
        viewWidth = width;
        viewHeight = height;
        float left = strokeWidth / 2;
        float top = strokeWidth / 2;
        float right = viewWidth - (strokeWidth / 2);
        float bottom = viewHeight - (strokeWidth / 2);
        // The ring fits the smaller side and is centred on the longer one, e.g. 200 by 300 with a
        // stroke of 10 gives radius 95 and an arc box from 5,55 to 195,245.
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
