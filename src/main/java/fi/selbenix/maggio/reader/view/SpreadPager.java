package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pages the spreads of an issue. It doesn't swipe while paging is turned off (a spread is zoomed)
 * or while more than one finger is down (a pinch), so those touches reach the spread.
 */
public class SpreadPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public SpreadPager(Context context) {
        super(context);
    }

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && ev.getPointerCount() == 1 && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && ev.getPointerCount() == 1 && super.onTouchEvent(ev);
    }
}
