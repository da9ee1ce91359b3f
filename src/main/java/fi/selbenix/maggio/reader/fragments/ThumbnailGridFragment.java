/*
 * Shows an issue's spreads, minus slot-ad spreads, as a grid of thumbnails, with the current
 * spread marked as selected. It forwards taps on page thumbnails and on the table-of-contents
 * button to a Listener. When scrolling stops, it reports the pages now on screen to the rule
 * engine. onCreate builds the spread list and picks the current spread from the arguments, and
 * onCreateView sizes the grid cells through updateOrientation before the adapter builds them.
 * visibleSpreadsChanged writes the first page of the top visible spread back into the arguments
 * under KEY_PAGE_INDEX, so a later onCreate starts from that page.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridFragment extends Fragment {
    /**
     * Argument key for a page index in the issue; onCreate reads it to choose the current spread,
     * and visibleSpreadsChanged overwrites it as the grid scrolls.
     */
    public static final String KEY_PAGE_INDEX = "currentPageIndex";

    // Model
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    /**
     * Thumbnail cell size in pixels for the current orientation, recomputed by updateOrientation
     * and read by every getView call.
     */
    private Size mItemSize;
    private Issue.Orientation mOrientation;
    /**
     * Stays 0, which is fully transparent as an ARGB int, when the arguments carry no selection
     * color; it is passed to each SpreadView.
     */
    private int mSelectionColor;
    /**
     * Handed to each SpreadView when its cell is built, so it must be set before the grid creates
     * its cells.
     */
    private BookmarksGateway mBookmarksGateway;

    // Spread list
    private List<SpreadViewModel> mViewableSpreads;
    /**
     * Spread drawn as selected; onCreate sets it, and visibleSpreadsChanged replaces it with the
     * spread at the top of the grid.
     */
    private SpreadViewModel mCurrentSpread;
    private int mGetViewCount;

    // Views
    private GridView mGridView;

    // Listener
    private Listener mListener;

    public interface Listener {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment thumbnailGridFragment, PageViewModel page);
        void onToggleToc(View v);
    }

    // Listener setter
    public void setListener(Listener listener) {
        mListener = listener;
    }

    // Callbacks
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Do nothing if the activity is finishing.
        if (isActivityFinishing()) {
            return;
        }

        // Grab issueIdentifier from the bundle
        String issueIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        if (getArguments().containsKey("MaggioSpreadSelectionColor")) {
            mSelectionColor = getArguments().getInt("MaggioSpreadSelectionColor");
        }

        // Get the issue
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(issueIdentifier);
        if (presentationInfo == null) {
            Log.error("No presentation info.");
            // Without presentation info there is no issue to show, so the host activity is closed
            // instead of building an empty grid.
            getActivity().finish();
            return;
        }
        mIssue = presentationInfo.getIssue();

        // get all non ad spreads for our spread list
        mViewableSpreads = new ArrayList<>();
        // Grid positions are indexes into this filtered list, not into the issue's full spread
        // list.
        for (SpreadViewModel spread : mIssue.getSpreads()) {
            if (!spread.isSlotAdSpread()) {
                mViewableSpreads.add(spread);
            }
        }

        // the current spread is determined by the current page index
        int requestedPage = getArguments().getInt(KEY_PAGE_INDEX);
        // Walks back from the requested page until a spread's first and last pages both have no ad
        // ID. Example: page 5 and page 4 share a spread whose last page is an ad, and page 3's
        // spread has none, so page 3's spread becomes current. If no such spread is found, the
        // loop ends on page 0's spread. A negative index leaves mCurrentSpread null.
        for (int i = requestedPage; i >= 0; i--) {
            // walk back until a spread without ad pages is found
            mCurrentSpread = mIssue.getPage(i).getSpread();
            PageViewModel firstPageViewModel = mCurrentSpread.getFirstPage();
            PageViewModel lastPageViewModel = mCurrentSpread.getLastPage();
            if (firstPageViewModel.getAdID() == null && lastPageViewModel.getAdID() == null) {
                break;
            }
        }

        // Get the rule engine
        mRuleEngine = Maggio.getInstance().getRuleEngine();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mRuleEngine != null) {
            mRuleEngine.setViewMode(RuleEngine.ViewMode.TOC_GRID);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes orientation and item size; only cells built after this use the new size.
        updateOrientation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Do nothing if the activity is finishing.
        if (isActivityFinishing()) {
            return null;
        }

        // Must run before the adapter exists, because getView reads mItemSize and mOrientation.
        updateOrientation();

        // Inflate layout
        View layout = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false);

        // Set title from issue
        TextView issueTitleTextView = (TextView) layout.findViewById(R.id.thumbnail_grid_toolbar_title);
        issueTitleTextView.setText(mIssue.getTitle());

        // Set click listener for table of contents
        ImageButton tocButton = (ImageButton) layout.findViewById(R.id.thumbnail_grid_toc_button);
        tocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pressedButton) {
                if (mListener != null) {
                    mListener.onToggleToc(pressedButton);
                }
            }
        });

        // If the issue has no articles for the table of contents, hide toc button
        if (mIssue.getArticlesForToc().isEmpty()) {
            tocButton.setVisibility(View.GONE);
        }

        // Grid
        mGridView = (GridView)layout.findViewById(R.id.thumbnail_grid_view);
        // The column count is the issue's portrait value in every orientation.
        mGridView.setNumColumns(mIssue.getGridPortraitColumns());
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(mIssue.getGridCellSpacing());
        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            mGridView.setBackgroundColor(0x88FF0088);
        } else {
            mGridView.setBackgroundColor(Color.BLACK);
        }

        // adapter
        mGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mViewableSpreads.size();
            }

            @Override
            public Object getItem(int position) {
                return mViewableSpreads.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SpreadViewModel spread = mViewableSpreads.get(position);

                // A new SpreadView is built on every call and convertView is ignored, so each cell
                // gets fresh page click listeners and a fresh selection state.
                SpreadView view = new SpreadView(getActivity(), 1, mSelectionColor, mBookmarksGateway);

                int width = (int) mItemSize.width;
                int height = (int) mItemSize.height;
                view.setLayoutParams(new AbsListView.LayoutParams(width, height));

                Issue.Orientation orientation = getOrientation();
                // A spread can force a landscape thumbnail layout whatever the device orientation
                // is.
                if (spread.getShouldUseLandscapeLayoutForThumbnails()) {
                    orientation = Issue.Orientation.LANDSCAPE;
                }

                view.setForceOnePageLayout(false);
                view.set(spread, orientation, false);

                for (PageView pageView : view.getPageViews()) {
                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.info("Tapped on pageView " + v);
                            // Passes the tapped page's model to the listener, which decides what
                            // to open.
                            if (v instanceof PageView && mListener != null) {
                                final PageView pageView = (PageView)v;
                                mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, pageView.getPage());
                            }
                        }
                    });
                }

                // Compares by identity. The highlight only moves when a cell is rebuilt, not when
                // mCurrentSpread changes.
                view.setSelected(spread == mCurrentSpread);

                return view;
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Visible pages are reported once scrolling stops, not on every onScroll.
                if (scrollState == SCROLL_STATE_IDLE) {
                    visibleSpreadsChanged();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // No scroll event happens before the first layout, so this reports the initial
                // visible spreads once and then removes itself; later updates come from
                // scroll-idle events.
                visibleSpreadsChanged();
                mGridView.removeOnLayoutChangeListener(this);
            }
        });

        if (mCurrentSpread != null) {
            int index = mViewableSpreads.indexOf(mCurrentSpread);
            if (index != -1) {
                // In touch mode the grid jumps straight to the current spread; otherwise it
                // scrolls there smoothly, leaving one cell spacing above the spread.
                if (mGridView.isInTouchMode()) {
                    mGridView.setSelection(index);
                } else {
                    mGridView.smoothScrollToPositionFromTop(index, mIssue.getGridCellSpacing(), 0);
                }
            }
        }

        return layout;
    }

    private boolean isActivityFinishing() {
        // Returns false when the fragment has no activity.
        return getActivity() != null && getActivity().isFinishing();
    }

    private void visibleSpreadsChanged() {
        int firstVisibleSpread = mGridView.getFirstVisiblePosition();
        int lastVisibleSpread = mGridView.getLastVisiblePosition();
        int numVisible = lastVisibleSpread - firstVisibleSpread;
        // The positions can be -1 (AdapterView.INVALID_POSITION) before any cells exist, so both
        // ends are range-checked against the list before it is indexed.
        if (firstVisibleSpread >= 0 && firstVisibleSpread < mViewableSpreads.size() && lastVisibleSpread < mViewableSpreads.size() && lastVisibleSpread >= 0 && numVisible >= 0) {
            ArrayList<Integer> visiblePageIndexes = new ArrayList<>();
            // Collects issue page indexes of every visible spread in grid order. Example: visible
            // spreads 2..3, holding pages 3,4 and 5,6, give [3,4,5,6].
            for (int i = firstVisibleSpread; i <= lastVisibleSpread; i++) {
                SpreadViewModel spread = mViewableSpreads.get(i);
                for (PageViewModel page : spread.getPages()) {
                    visiblePageIndexes.add(page.getIndexInIssue());
                }
            }

            int[] rawIntArray = new int[visiblePageIndexes.size()];
            for (int i = 0; i < rawIntArray.length; i++) {
                rawIntArray[i] = visiblePageIndexes.get(i).intValue();
            }

            mRuleEngine.setVisiblePages(rawIntArray);

            // and also set the current spread, which is the top of the grid
            mCurrentSpread = mViewableSpreads.get(firstVisibleSpread);
            PageViewModel firstPageOfSpread = mCurrentSpread.getFirstPage();
            // Writing into the arguments lets a recreated fragment select this spread again
            // through onCreate.
            getArguments().putInt(KEY_PAGE_INDEX, firstPageOfSpread.getIndexInIssue());
        }
    }

    public void updateOrientation() {
        // Needs an attached activity; it is called from onCreateView and onConfigurationChanged.
        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Configuration configuration = getActivity().getResources().getConfiguration();
        mOrientation = PagesPagerAdapter.orientationForIssue(defaultDisplay, configuration, mIssue);
        // The thumbnail size depends on the orientation just computed, so the two lines must stay
        // in this order.
        mItemSize = mIssue.sizeOfGridThumbnailInOrientation(mOrientation);
    }

    private Issue.Orientation getOrientation() {
        return mOrientation;
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }
}
