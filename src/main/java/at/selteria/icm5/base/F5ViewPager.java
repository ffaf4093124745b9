/*
 * A ViewPager whose swiping can be switched off. When swiping is disabled it neither intercepts
 * nor handles touches, so the page stays put while its children still receive events.
 */
package at.selteria.icm5.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class F5ViewPager extends ViewPager {

    private boolean swipeable = true;

    public F5ViewPager(Context context) {
        super(context);
    }

    public F5ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean value) {
        swipeable = value;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (swipeable) {
            return super.onInterceptTouchEvent(event);
        }

        // Always false here, which leaves touch events to the children.
        return swipeable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When swiping is enabled, the event counts as consumed whatever super returns.
        if (swipeable) {
            super.onTouchEvent(event);
        }

        return swipeable;
    }
}
