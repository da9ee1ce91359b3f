package fi.selbenix.maggio.reader.view.toc;

import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fi.selbenix.maggio.reader.model.Article;

import java.util.List;

/**
 * Connects the table-of-contents list to its drawer. The drawer is locked closed, so it opens only
 * through openDrawer and never by swiping it in.
 */
public class TocViewManager implements DrawerLayout.DrawerListener {

    /**
     * Interface definition for a callback to be invoked when
     * a table of content item is clicked.
     */
    public interface Listener {
        /**
         * Called when an item in the toc list is clicked.
         *
         * @param pageIndex index of the first page of the selected article
         */
        void onTocItemClicked(int pageIndex);
    }

    private final TocViewAdapter mTocViewAdapter;
    private final ListView mTocView;
    private final DrawerLayout mDrawerLayout;

    public TocViewManager(final ListView tocView,
                          final DrawerLayout drawerLayout,
                          final Listener listener) {

        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));

        mTocView = tocView;
        mTocView.setAdapter(mTocViewAdapter);
        mTocView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer opens only with a non-empty list, so a clicked position always has an
                // entry.
                final Article entry = (Article) mTocViewAdapter.getItem(position);
                listener.onTocItemClicked(entry.getIndexOfFirstPage());
                closeDrawer();
            }
        });

        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(this);
        // The drawer starts locked closed. onDrawerOpened unlocks it, and onDrawerClosed locks it
        // again.
        setAllowSwipe(false);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    public boolean canDrawerOpen() {
        // Callers should check this before openDrawer, because an empty list would give an empty
        // drawer.
        return mTocViewAdapter.getCount() > 0;
    }

    /***
     * Open toc drawer and select article closest to currently displayed page
     *
     * @param currentPageIndex Index of page that is currently viewed
     */
    public void openDrawer(final int currentPageIndex) {
        // The scan runs from the end, so the first match is the last entry whose first page is at
        // most currentPageIndex. If nothing matches, the selection stays as it was.
        for (int index = mTocViewAdapter.getCount() - 1; index >= 0 ; index--) {
            final Article entry = (Article) mTocViewAdapter.getItem(index);
            if (currentPageIndex >= entry.getIndexOfFirstPage()) {
                mTocView.setSelection(index);
                break;
            }
        }

        // Opening and closing are only requested when the state actually changes.
        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    public void setTocList(final List<Article> tocList) {
        mTocViewAdapter.setTocArticles(tocList);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    @Override
    public void onDrawerOpened(View drawerView) {
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    /**
     * When the drawer is open, allow the user to close it with a swipe gesture
     */
    private void setAllowSwipe(final boolean allow) {
        if (allow) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

}
