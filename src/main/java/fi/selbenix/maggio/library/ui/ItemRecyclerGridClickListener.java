/*
 * Turns touches on a RecyclerView into item click callbacks. Each touch that lands on a child goes
 * to a gesture detector, and when the detector reports a completed single tap, the child's adapter
 * position goes to the listener. Positions in the ignored list and children without a position are
 * skipped.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Grid click listener that reports single taps on adapter items, skipping ignored positions.
 */
public class ItemRecyclerGridClickListener extends RecyclerView.SimpleOnItemTouchListener {
    private final OnItemRecyclerGridClickListener mClickListener;
    private final GestureDetector mGestureDetector;

    private final int[] mIgnoredPositions;

    public ItemRecyclerGridClickListener(Context context, OnItemRecyclerGridClickListener listener, int[] ignoredPositions) {
        mClickListener = listener;

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        // A null ignore list becomes an empty array, so the loop in onInterceptTouchEvent never
        // needs a null check.
        mIgnoredPositions = ignoredPositions == null ? new int[]{} : ignoredPositions;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        View child = recyclerView.findChildViewUnder(x, y);

        if (child != null) {
            // Every touch event over a child goes to the detector, so it can track the full
            // gesture; only the up event of a single tap returns true here.
            if (mGestureDetector.onTouchEvent(event)) {
                int adapterPosition = recyclerView.getChildAdapterPosition(child);
                for (int ignoredPosition : mIgnoredPositions) {
                    if (ignoredPosition == adapterPosition) {
                        return false;
                    }
                }

                // NO_POSITION means the child isn't bound to a current adapter item, for example
                // while a change is still waiting for layout, so no click is reported. Returning
                // true after a click takes over that touch.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onItemGridClick(child, recyclerView.getChildAdapterPosition(child));
                    return true;
                }
            }
        }

        return false;
    }

    public interface OnItemRecyclerGridClickListener {
        void onItemGridClick(View view, int position);
    }
}
