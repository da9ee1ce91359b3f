/*
 * Shows the downloaded issues in a grid and lets the user open one or select issues to delete.
 * DownloadedIssuesLoader feeds onIssuesLoaded, which keeps one list in both the adapter and
 * mIssues so that grid positions index the same issues. DeleteItemsToolbar switches delete mode on
 * and off through the Listener callbacks. Taps either toggle a position in mSelectedPositions or
 * open the issue through the host activity's IssueCallbacks, and the adapter asks isSelected when
 * it draws each cell. A repeating global-layout listener adjusts the bottom margin of the card
 * view so that the card clears the toolbar whenever the grid cannot show all of its items at once.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DownloadedIssuesFragment extends Fragment implements IssueLoader.IssueLoaderListener, DeleteItemsToolbar.Listener, IssuesAdapter.SelectionDelegate, ItemRecyclerGridClickListener.OnItemRecyclerGridClickListener, IssueViewHolderProvider {
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private DynamicColumnsGridLayoutManager mLayoutManager;
    private TextView mEmptyText;

    private IssuesAdapter mIssuesAdapter;

    private boolean mInDeleteMode;
    /**
     * Adapter positions chosen in delete mode; they index into mIssues, so they only stay valid
     * while that list is unchanged.
     */
    private final HashSet<Integer> mSelectedPositions = new HashSet<>();
    /**
     * Same list the adapter holds, so a position from the grid or the selection maps to the right
     * issue here.
     */
    private List<DatabaseIssue> mIssues = new ArrayList<>();

    private DownloadedIssuesLoader mDownloadedIssuesLoader;
    private IssueCallbacks mCallbacks;

    private LocalBroadcastManager mBroadcastManager;

    private final BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);

    private DeleteItemsToolbar mDeleteItemsToolbar;
    private View mCardView;
    private RecyclerView mGridView;

    public static DownloadedIssuesFragment newInstance() {
        DownloadedIssuesFragment fragment = new DownloadedIssuesFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no issues; onIssuesLoaded supplies them later.
        mIssuesAdapter = new IssuesAdapter(getActivity(), null, false, this);
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Loader id 1 is the id this loader is registered under with the fragment's LoaderManager;
        // the fragment also registers itself as the listener for load results.
        mDownloadedIssuesLoader = new DownloadedIssuesLoader(getActivity(), getLoaderManager(), this, 1);
        mDownloadedIssuesLoader.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.m_fragment_downloaded_issues, container, false);

        mGridView = (RecyclerView) root.findViewById(R.id.m_grid);
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(getActivity()));
        mGridView.setAdapter(mIssuesAdapter);
        // No ignored positions are passed, so a tap on any cell reaches onItemGridClick.
        mGridView.addOnItemTouchListener(new ItemRecyclerGridClickListener(getActivity(), this, null));

        mLayoutManager = new DynamicColumnsGridLayoutManager(getActivity());
        // Each issue fills exactly one span; the number of columns comes from
        // DynamicColumnsGridLayoutManager and the maximum column width set in onIssuesLoaded.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        mGridView.setLayoutManager(mLayoutManager);

        mEmptyText = (TextView) root.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));

        listenToLayoutGridViewChanges();

        mCardView = root.findViewById(R.id.m_card_view_wrapper);

        mDeleteItemsToolbar = new DeleteItemsToolbar(
                root.findViewById(R.id.m_delete_items_toolbar),
                root.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                root.findViewById(R.id.m_toolbar_delete_items_edit_active),
                mLocaleContext.getString(R.string.ui_delete_issues),
                this
        );

        // Starts a load as soon as the views exist, so onIssuesLoaded can rely on mLayoutManager
        // and mEmptyText being set.
        mDownloadedIssuesLoader.refresh();
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        // The check runs before super.onAttach, so a host that doesn't implement IssueCallbacks
        // fails at once instead of when an issue is first tapped.
        if (activity instanceof IssueCallbacks) {
            mCallbacks = (IssueCallbacks) activity;
        } else {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mCallbacks = null;

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered here and unregistered in onPause, and the loader is resumed
        // and paused the same way, so progress broadcasts and loads are handled only while the
        // fragment is in the foreground.
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mDownloadedIssuesLoader.resume();
        mDownloadedIssuesLoader.refresh();
    }

    @Override
    public void onPause() {
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mDownloadedIssuesLoader.pause();

        super.onPause();
    }

    /**
     * Only cells that are currently attached to the grid are searched, so the method returns null
     * for an issue that is scrolled out of view or not in the list.
     */
    @Override
    public IssueViewHolder getIssueViewHolder(Uri issueUri) {
        IssueViewHolder viewHolder = null;

        int gridViewChildCount = mGridView.getChildCount();
        for (int i = 0; i < gridViewChildCount; ++i) {
            View cell = mGridView.getChildAt(i);
            IssueViewHolder cellIssueViewHolder = (IssueViewHolder) mGridView.getChildViewHolder(cell);
            if (cellIssueViewHolder != null && issueUri.equals(cellIssueViewHolder.getIssueUri())) {
                viewHolder = cellIssueViewHolder;
                break;
            }
        }

        return viewHolder;
    }

    /**
     * Runs the margin update once for each layout pass, then hands the listener to
     * restartLayoutListenerWithDelay.
     */
    private void listenToLayoutGridViewChanges() {
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateCardViewForScrolling();

                restartLayoutListenerWithDelay(this);
            }
        });
    }

    /**
     * The listener removes itself before the margin change it just made can trigger another layout
     * pass. A new listener is added on a later message-loop turn, which avoids a cycle of layout
     * and update callbacks inside the same pass. The removal method changed name at API 16, hence
     * the version branch.
     */
    private void restartLayoutListenerWithDelay(final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        if (Build.VERSION.SDK_INT >= 16) {
            mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadedIssuesFragment.this.listenToLayoutGridViewChanges();
            }
        }, 0);
    }

    /**
     * Sets the card's bottom margin to the toolbar height when the grid is not empty and either
     * its first or last item is missing or not fully inside the grid. Otherwise the bottom margin
     * copies the top margin. getChildAt takes the index of an attached child, so with 10 issues
     * but only 6 cells attached, getChildAt(9) returns null and the card clears the toolbar.
     */
    private void updateCardViewForScrolling() {
        boolean cardViewShouldClearBottom = false;
        if (mIssuesAdapter.getItemCount() != 0) {
            View firstRowView = mGridView.getChildAt(0);
            View lastRowView = mGridView.getChildAt(mIssuesAdapter.getItemCount() - 1);

            cardViewShouldClearBottom = firstRowView == null || lastRowView == null || !itemViewIsFullyVisibleInGridView(firstRowView) || !itemViewIsFullyVisibleInGridView(lastRowView);
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCardView.getLayoutParams();
        int bottomMargin;
        if (cardViewShouldClearBottom) {
            bottomMargin = 0;
            // The toolbar is created later in onCreateView than this listener is registered, so it
            // may not exist yet; the margin then stays 0.
            if (mDeleteItemsToolbar != null) {
                bottomMargin = mDeleteItemsToolbar.getHeight();
            }
        } else {
            bottomMargin = layoutParams.topMargin;
        }

        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
        mCardView.setLayoutParams(layoutParams);
    }

    /**
     * Both comparisons are strict, so a cell that exactly touches the grid's top or bottom edge
     * counts as not fully visible.
     */
    private boolean itemViewIsFullyVisibleInGridView(View rowView) {
        Rect gridViewBounds = new Rect();
        mGridView.getDrawingRect(gridViewBounds);

        float viewTop = rowView.getY();
        float viewBottom = viewTop + rowView.getHeight();

        return gridViewBounds.top < viewTop && gridViewBounds.bottom > viewBottom;
    }

    @Override
    public void onItemDeletionModeActivated() {
        mInDeleteMode = true;
        mSelectedPositions.clear();
    }

    @Override
    public void onDeleteButton() {
        deleteSelectedItems();
    }

    /**
     * Toggles the whole selection: with 5 issues and nothing selected it selects positions 0 to 4,
     * and with any selection, even a single item, it clears it. This matches the label set by
     * DeleteItemsToolbar.update.
     */
    @Override
    public void onSelectButton() {
        int numItems = mIssuesAdapter.getItemCount();
        if (mSelectedPositions.isEmpty()) {
            for (int i = 0; i < numItems; i++) {
                mSelectedPositions.add(i);
            }
        } else {
            mSelectedPositions.clear();
        }

        updateViews();
    }

    @Override
    public void onDone() {
        mInDeleteMode = false;
        mSelectedPositions.clear();

        updateViews();
    }

    @Override
    public boolean viewContainsItems() {
        return mIssuesAdapter.getItemCount() != 0;
    }

    /**
     * In delete mode a tap adds or removes the tapped position. Otherwise the host opens the issue
     * at that position in mIssues.
     */
    @Override
    public void onItemGridClick(View view, int position) {
        if (mInDeleteMode) {
            if (mSelectedPositions.contains(position)) {
                mSelectedPositions.remove(position);
            } else {
                mSelectedPositions.add(position);
            }

            updateViews();
        } else {
            mCallbacks.onIssueSelected(mIssues.get(position), view);
        }
    }

    /**
     * Does nothing until onCreateView has built the toolbar, because setUserVisibleHint can run
     * before the view exists. notifyDataSetChanged makes the adapter ask isSelected again for
     * every cell.
     */
    private void updateViews() {
        if (mDeleteItemsToolbar != null) {
            mDeleteItemsToolbar.update(!mSelectedPositions.isEmpty());
            mIssuesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each selected issue is removed from the downloader, its download directory is cleaned, and
     * its stored process state is cleared. Observers of its product-tag URI are then notified so
     * other screens reload. This fragment's list is refreshed only when its own loader delivers
     * new results.
     */
    private void deleteSelectedItems() {
        ContentResolver contentResolver = getActivity().getContentResolver();
        AdManager adManager = getAdManager();

        for (int position : mSelectedPositions) {
            DatabaseIssue issue = mIssues.get(position);

            IssueDownloader.INSTANCE.deleteIssue(issue.uri);

            Librarian.cleanIssueDownloadDir(getActivity(), String.valueOf(issue.id), adManager);

            LibraryContract.RemoteIssues.clearProcessState(contentResolver, issue.uri);

            contentResolver.notifyChange(LibraryContract.RemoteIssues.buildByProductTagUri(issue.getProductTag()), null, true);
        }
    }

    private AdManager getAdManager() {
        LibraryApplication libraryApplication = (LibraryApplication) getActivity().getApplicationContext();
        return libraryApplication.getAdManager();
    }

    /**
     * When the page becomes hidden, closing the toolbar ends delete mode through onDone, so a
     * selection is never kept on a page the user can't see.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && mDeleteItemsToolbar != null) {
            mDeleteItemsToolbar.close();
        }

        updateViews();
    }

    @Override
    public void onIssuesLoaded(IssueLoader issueLoader, List<DatabaseIssue> issues) {
        // The column width is worked out from the new issue list before the adapter receives it,
        // so the grid lays out the new items with the right width.
        mLayoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(getActivity(), issues));

        mIssuesAdapter.setIssues(issues);
        mIssues = issues;

        if (issues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }
}
