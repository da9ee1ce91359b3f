package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid whose column count follows its width: as many columns as are needed to keep each column
 * at most the maximum column width. With no maximum set (0 or less) the count stays as it is.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
    private int mMaxColumnWidth;

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, 1);
    }

    public int getMaxColumnWidth() {
        return mMaxColumnWidth;
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        if (maxColumnWidth != mMaxColumnWidth) {
            mMaxColumnWidth = maxColumnWidth;
            requestLayout();
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();

        if (mMaxColumnWidth > 0 && width > 0) {
            int columns = Math.max(1, (width + mMaxColumnWidth - 1) / mMaxColumnWidth);

            if (columns != getSpanCount()) {
                setSpanCount(columns);
            }
        }

        super.onLayoutChildren(recycler, state);
    }
}
