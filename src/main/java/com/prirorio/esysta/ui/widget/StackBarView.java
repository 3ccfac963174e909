package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirorio.esysta.R;

/**
 * Vertical glucose column of the dashboard: from the bottom, the range below the low limit (red),
 * the target range (green) and the range above the high limit (orange), on a mg/dL scale from 0 to
 * twice the high limit (or up to the average when that is higher). With readings, a white line
 * marks their average.
 */
public class StackBarView extends View {

    private final Paint lowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint averagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int highLimit;
    private int lowLimit;
    private int average;
    private int count;

    public StackBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lowPaint.setColor(ContextCompat.getColor(context, R.color.red));
        rangePaint.setColor(ContextCompat.getColor(context, R.color.green));
        highPaint.setColor(ContextCompat.getColor(context, R.color.orange));
        averagePaint.setColor(Color.WHITE);
        averagePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
    }

    /** Both limits in mg/dL; the high one comes first. */
    public void setLimits(int highLimit, int lowLimit) {
        this.highLimit = highLimit;
        this.lowLimit = lowLimit;
        invalidate();
    }

    /** The average in mg/dL of count readings; with no readings no average is drawn. */
    public void setValues(int average, int count) {
        this.average = average;
        this.count = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = Math.max(2f * highLimit, count > 0 ? average : 0);
        if (top <= 0) {
            return;
        }
        float width = getWidth();
        float lowY = toY(lowLimit, top);
        float highY = toY(highLimit, top);
        canvas.drawRect(0, lowY, width, getHeight(), lowPaint);
        canvas.drawRect(0, highY, width, lowY, rangePaint);
        canvas.drawRect(0, 0, width, highY, highPaint);
        if (count > 0) {
            float y = toY(average, top);
            canvas.drawLine(0, y, width, y, averagePaint);
        }
    }

    private float toY(float value, float top) {
        float clamped = Math.max(0, Math.min(value, top));
        return getHeight() * (1 - clamped / top);
    }
}
