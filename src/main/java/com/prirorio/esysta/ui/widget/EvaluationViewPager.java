/*
 * A ViewPager that can allow or block paging in each direction, or ignore touches entirely. Both
 * touch methods store the x of the down event and compare later moves against it with a 50 pixel
 * threshold. A move past the threshold in a blocked direction returns false. By default only
 * rightward finger moves page.
 */
package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class EvaluationViewPager extends ViewPager {
    private boolean swipeLeftEnabled = false;
    private boolean swipeRightEnabled = true;
    private boolean disabled = false;
    private int touchDownX;
    private int touchX;

    public EvaluationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!disabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) ev.getX();
                    // The down goes to the pager's touch handling so it can track the gesture. The
                    // method still returns false after the switch, so children keep the down.
                    super.onTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = (int) ev.getX();
                    int distX = touchX - touchDownX;
                    // Below -50 is a leftward finger move and above 50 a rightward one; exactly 50
                    // either way counts as small.
                    if(distX < -50) {
                        if(swipeLeftEnabled) {
                            // Returning the pager's true result from an intercept takes the
                            // gesture away from the children.
                            return super.onTouchEvent(ev);
                        } else {
                            return false;
                        }
                    } else if(distX > 50) {
                        if(swipeRightEnabled) {
                            return super.onTouchEvent(ev);
                        } else {
                            return false;
                        }
                    }
                    // small moves fall through
                default:
                    // Small moves and all other actions are never intercepted.
                    return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!disabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) ev.getX();
                    return super.onTouchEvent(ev);
                case MotionEvent.ACTION_MOVE:
                    touchX = (int) ev.getX();
                    int distX = touchX - touchDownX;
                    if(distX < -50) {
                        if(swipeLeftEnabled) {
                            return super.onTouchEvent(ev);
                        } else {
                            return false;
                        }
                    } else if(distX > 50) {
                        if(swipeRightEnabled) {
                            return super.onTouchEvent(ev);
                        } else {
                            return false;
                        }
                    }
                    // small moves fall through
                default:
                    // Unlike the intercept path, small moves, up and cancel still reach ViewPager
                    // here.
                    return super.onTouchEvent(ev);
            }
        }
        // When disabled, touches are neither intercepted nor handled.
        return false;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setSwipeLeftEnabled(boolean enabled) {
        this.swipeLeftEnabled = enabled;
    }

    public void setSwipeRightEnabled(boolean enabled) {
        this.swipeRightEnabled = enabled;
    }
}
