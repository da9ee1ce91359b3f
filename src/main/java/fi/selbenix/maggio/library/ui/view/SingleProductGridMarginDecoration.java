package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fi.selbenix.maggio.library.R;

/**
 * Equal margins around the cells of an issue grid: half the spacing between views on each side of
 * a cell, so that neighbouring cells are one spacing apart.
 */
public class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {
    private final int mHalfSpacing;

    public SingleProductGridMarginDecoration(Context context) {
        mHalfSpacing = context.getResources().getDimensionPixelSize(R.dimen.m_latest_issues_views_spacing) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mHalfSpacing, mHalfSpacing, mHalfSpacing, mHalfSpacing);
    }
}
