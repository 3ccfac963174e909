/*
 * Draws one filled circle centred in the view, with a diameter equal to the smaller side, e.g.
 * radius 40 for an 80 by 120 view.
 */
package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.prirorio.esysta.R;

public class CircleView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float viewWidth;
    private float viewHeight;
    private float radius;

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        int color = a.getColor(R.styleable.CircleView_circleFillColor, Color.WHITE);
        a.recycle();

        fillPaint.setColor(color);
        // Only a white fill is made translucent (alpha 76 of 255); any other color keeps its own
        // alpha.
        if(color == Color.WHITE) {
            fillPaint.setAlpha(76);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The size follows the latest spec, as in ChartView. There is no stroke, so the radius is
        // not inset.
        viewWidth = width;
        viewHeight = height;
        radius = Math.min(viewWidth, viewHeight) / 2;
        setMeasuredDimension(width, height);
    }

    public void setFillColor(int color) {
        // setColor replaces the alpha too, so white set here is drawn opaque, unlike white from
        // the attribute.
        fillPaint.setColor(color);
        invalidate();
    }
}
