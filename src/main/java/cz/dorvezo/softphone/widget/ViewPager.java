/*
 * Lets a host turn off user swiping. While the flag set through setSwipingEnabled is false, both
 * touch handlers return false without passing the event to the support ViewPager, so it neither
 * intercepts nor consumes drags.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A {@link android.support.v4.view.ViewPager} whose swiping can be turned off, so pages change
 * only through setCurrentItem.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    private boolean mSwipingEnabled = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean swipingEnabled) {
        mSwipingEnabled = swipingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while swiping is off the superclass never sees the event and
        // starts no drag of its own.
        return mSwipingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSwipingEnabled && super.onInterceptTouchEvent(ev);
    }
}
