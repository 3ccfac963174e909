/*
 * Draws a centred row of dots, one per page of a bound ViewPager, and draws the current page's dot
 * over its own in the selected color. setPager registers a listener that records each selected
 * page and redraws. Nothing is drawn until a pager is bound, or while its adapter has no pages.
 */
package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.prirorio.esysta.R;

public class PageIndicator extends View {
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private int viewWidth;
    private int viewHeight;
    private float centerX;
    private float centerY;
    private ViewPager viewPager;
    private int currentPage;
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Half of the default_half_padding pixel size.
        dotRadius = getResources().getDimensionPixelSize(R.dimen.default_half_padding) / 2f;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyleAttr, 0);
        if(a == null) {
            return;
        }

        // The dotColor attribute (default white at alpha 66) fills every dot, and selectedDotColor
        // (default white) fills the current one.
        int activePageColor = a.getColor(R.styleable.PageIndicator_dotColor, Color.argb(66, 255, 255, 255));
        int activeDotColor = a.getColor(R.styleable.PageIndicator_selectedDotColor, Color.WHITE);

        a.recycle();

        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(activePageColor);

        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(activeDotColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(viewPager == null) {
            return;
        }
        final int count = viewPager.getAdapter().getCount();
        if(count == 0) {
            return;
        }
        // If pages were removed and the recorded page is past the end, the pager moves to the last
        // page and this draw is skipped; setCurrentItem redraws.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }
        // Dots sit dotRadius*3 apart and the row is centred, e.g. radius 4 and 3 pages give
        // centres at centerX-12, centerX and centerX+12.
        final float dotDiameter = dotRadius * 3;
        final float startLeft = centerX - (count * dotDiameter / 2.0f);
        for (int i = 0; i < count; i++) {
            final float dotCenterX = startLeft + (i * dotDiameter);
            canvas.drawCircle(dotCenterX + dotRadius * 1.5f, centerY, dotRadius, inactivePaint);
        }
        // The same position formula is used, so the active dot exactly covers the current page's
        // inactive dot.
        final float cx = startLeft + currentPage * dotDiameter;
        canvas.drawCircle(cx + 1.5f * dotRadius, centerY, dotRadius, activePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The largest size ever measured is kept, so the view can grow but never shrinks on later
        // measures.
        viewWidth = Math.max(width, viewWidth);
        viewHeight = Math.max(height, viewHeight);
        centerX = viewWidth / 2f;
        centerY = viewHeight / 2f;
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setPager(ViewPager viewPager) {
        // Binding the same pager again is ignored, so its listener is not added twice.
        if(this.viewPager == viewPager) {
            return;
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageChangeListener);

        invalidate();
    }

    /**
     * Only called from onDraw after the null check; it moves the pager and the indicator together.
     */
    private void setCurrentItem(int item) {
        if(viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }
}
