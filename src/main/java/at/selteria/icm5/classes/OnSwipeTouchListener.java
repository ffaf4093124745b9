/*
 * Feeds every touch event into a GestureDetector, whose fling callback turns a long, fast drag
 * into one of four swipe callbacks. The empty onSwipe methods are the hooks, and a subclass
 * overrides those it needs.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Touch listener that reports swipes in the four directions; subclasses override the onSwipe
 * methods they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Minimum travel in pixels along the deciding axis, and minimum fling speed in pixels per
     * second along that same axis.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Either event may be null; then no swipe is reported.
                if (e1 == null || e2 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // the longer axis decides the direction
                if (Math.abs(dx) > Math.abs(dy)) {
                    // Example: dx 150, dy 40 and velocityX 300 give onSwipeRight. With dx 80 the
                    // drag is too short, and the fling is reported as not handled.
                    if (Math.abs(dx) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (dx > 0) onSwipeRight(); else onSwipeLeft();
                        return true;
                    }
                } else if (Math.abs(dy) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (dy > 0) onSwipeBottom(); else onSwipeTop();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is ignored; whether the event is consumed depends only on the kind
        // of view.
        gestureDetector.onTouchEvent(event);
        // lists keep their own scrolling and item clicks
        return !(v instanceof AbsListView);
    }

    public void onSwipeRight() {}

    public void onSwipeLeft() {}

    public void onSwipeTop() {}

    public void onSwipeBottom() {}
}
