/*
 * Shows the issues of one or more product tags in a RecyclerView grid whose full-width cells hold
 * a latest-issue view. onCreate reads the tags and page index written by newInstance and builds
 * the adapter, loader and latest-issue view. onCreateView wires the grid and starts a load, and
 * onIssuesLoaded fills the adapter, sizes the columns and toggles the empty text. Grid taps and
 * latest-issue actions go to the hosting activity, which must implement IssueCallbacks and
 * SignInCallbacks. Progress broadcasts are received and the loader runs only between onResume and
 * onPause.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.loader.MultiProductLoader;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.LatestIssueView;
import fi.selbenix.maggio.library.ui.view.LatestIssueViewInteractor;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.richiekit.CommonIntentLauncher;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment for displaying issues in a grid format.
 */
public class ProductsFragment extends Fragment implements IssueLoader.IssueLoaderListener, IssueViewDisplayer,
        ItemRecyclerGridClickListener.OnItemRecyclerGridClickListener, TabConfigEquality, IssueViewHolderProvider,
        LatestIssueViewInteractor.LatestIssueViewInteractionListener {

    private final static String KEY_PRODUCT_TAG = "productTag";
    private final static String KEY_POSITION = "position";

    /**
     * Loader id handed to MultiProductLoader together with this fragment's LoaderManager.
     */
    private static final int ISSUES_LOADER_ID = 0;

    /**
     * Creates a new {@link ProductsFragment} instance.
     *
     * @param productTags Product tag array
     * @return A new instance of this fragment
     */
    public static ProductsFragment newInstance(final String[] productTags, final int pageIndex) {
        final Bundle bundle = new Bundle();
        bundle.putStringArray(KEY_PRODUCT_TAG, productTags);
        bundle.putInt(KEY_POSITION, pageIndex);
        final ProductsFragment fragment = new ProductsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Built with this fragment as its target; it only receives broadcasts while registered in
     * onResume.
     */
    private ProgressChangeHandler mProgressChangeReceiver = new ProgressChangeHandler(this);

    private IssuesAdapter mIssuesAdapter;
    private MultiProductLoader mIssuesLoader;
    private LatestIssueView mLatestIssueView;

    private SignInCallbacks mSignInCallbacks;
    private IssueCallbacks mIssueCallbacks;

    private RecyclerView mRecyclerGridView;
    private DynamicColumnsGridLayoutManager mLayoutManager;

    private TextView mEmptyText;

    private String[] mProductTags;
    private int mPageIndex;

    /**
     * Null until the first load; grid clicks and scrollToDisplayIssue index into it.
     */
    private List<DatabaseIssue> mIssues;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        mProductTags = args.getStringArray(KEY_PRODUCT_TAG);
        // Falls back to -1 if the arguments carry no position; getPosition reports this value to
        // the page adapter.
        mPageIndex = args.getInt(KEY_POSITION, -1);

        final LatestIssueViewInteractor interactor = new LatestIssueViewInteractor(getContext());
        interactor.setInteractionListener(this);

        mLatestIssueView = new LatestIssueView(getContext(), interactor);
        // Progress broadcasts are forwarded to the interactor that drives the latest-issue view.
        mProgressChangeReceiver.setSimpleListener(interactor);

        mIssuesAdapter = new IssuesAdapter(getContext(), mLatestIssueView);
        mIssuesLoader = new MultiProductLoader(getContext(), this, getLoaderManager(), mProductTags, ISSUES_LOADER_ID);
        mIssuesLoader.setListener(this);

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.m_fragment_issues_recycler_grid, container, false);

        mRecyclerGridView = (RecyclerView) contentView.findViewById(R.id.m_recycler_grid);
        mRecyclerGridView.addItemDecoration(new SingleProductGridMarginDecoration(getContext()));
        mRecyclerGridView.setAdapter(mIssuesAdapter);
        mRecyclerGridView.addOnItemTouchListener(new ItemRecyclerGridClickListener(getContext(), this, new int[]{ 0 }));

        mEmptyText = (TextView) contentView.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_issues_empty_text));

        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        // A latest-issue cell spans every column of its row; every other cell takes one column.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mIssuesAdapter.isLatestIssueView(position) ? mLayoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerGridView.setLayoutManager(mLayoutManager);

        // Starts a load as soon as the grid exists; onResume refreshes again.
        mIssuesLoader.refresh();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mIssuesLoader.resume();
        mIssuesLoader.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mIssuesLoader.pause();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host is taken from getActivity(), and both interfaces are required; a host missing
        // either one fails at attach time.
        final Activity activity = getActivity();

        if (activity instanceof IssueCallbacks) {
            mIssueCallbacks = (IssueCallbacks) activity;
        } else {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }

        if (activity instanceof SignInCallbacks) {
            mSignInCallbacks = (SignInCallbacks) activity;
        } else {
            throw new IllegalStateException(activity + " does not implement " + SignInCallbacks.class);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mIssueCallbacks = null;
        mSignInCallbacks = null;
    }

    @Override
    public void onIssuesLoaded(final IssueLoader loader, final List<DatabaseIssue> issues) {
        // Store issues for click handling later
        mIssues = issues;

        if (issues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }

        // Column width is recomputed from each new issue list before the adapter gets it.
        final int maxColumnWidth = calculateMaximumColumnWidth(getContext(), issues);
        mLayoutManager.setMaxColumnWidth(maxColumnWidth);
        mIssuesAdapter.setIssues(issues);
    }

    @Override
    public void onItemGridClick(View view, final int position) {
        final ImageView coverView = (ImageView) view.findViewById(R.id.m_image);
        // The clicked adapter position is used directly as an index into mIssues.
        final DatabaseIssue issue = mIssues.get(position);

        issueSelectedCallback(issue, coverView);
    }

    @Override
    public IssueViewHolder getIssueViewHolder(final Uri uri) {
        IssueViewHolder holder = null;

        // Only attached child views are scanned, so an issue scrolled off screen gives null. Each
        // child's view holder is cast to IssueViewHolder.
        int childCount = mRecyclerGridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = mRecyclerGridView.getChildAt(i);
            final IssueViewHolder tmp = (IssueViewHolder) mRecyclerGridView.getChildViewHolder(view);

            if (uri.equals(tmp.getIssueUri())) {
                holder = tmp;
                break;
            }
        }

        return holder;
    }

    @Override
    public void onCoverClick(final DatabaseIssue issue) {
        // Latest-issue cover clicks, read or download and detail actions all pass the latest-issue
        // view's cover image; sign-in passes only the issue URI.
        issueSelectedCallback(issue, (ImageView) mLatestIssueView.findViewById(R.id.m_image));
    }

    @Override
    public void onReadOrDownloadIssue(final DatabaseIssue issue) {
        issueSelectedCallback(issue, (ImageView) mLatestIssueView.findViewById(R.id.m_image));
    }

    @Override
    public void onSignIn(final DatabaseIssue issue) {
        mSignInCallbacks.onSignIn(issue.uri);
    }

    @Override
    public void onShowDetail(final DatabaseIssue issue) {
        issueSelectedCallback(issue, (ImageView) mLatestIssueView.findViewById(R.id.m_image));
    }

    @Override
    public void onOpenUrl(final String url) {
        CommonIntentLauncher.openUrl(url, getContext());
    }

    private void issueSelectedCallback(final DatabaseIssue issue, final ImageView coverView) {
        mIssueCallbacks.onIssueSelected(issue, coverView);
    }

    /**
     * Calculates the maximum width of the columns from the average cover thumbnail width of the first issues.
     */
    static int calculateMaximumColumnWidth(final Context context, final List<DatabaseIssue> issues) {
        int index = 0;
        int sum = 0;
        for (final DatabaseIssue issue : issues) {
            // only the first 24 issues are considered
            if (index >= 24) {
                break;
            }

            sum += ImageLoading.maximumSizeForCoverThumbnail(context, issue.getCoverImageSize()).width;
            ++index;
        }
        return (int)((float)sum / (float)Math.min(24, issues.size()));
    }

    @Override
    public int getPosition() {
        return mPageIndex;
    }

    @Override
    public boolean matches(final TabConfiguration tabConfiguration) {
        // Arrays.equals compares the tags element by element and counts two nulls as equal.
        return Arrays.equals(tabConfiguration.getProductTags(), mProductTags);
    }

    @Override
    public void scrollToDisplayIssue(String guid) {
        // Positions are indexes into mIssues. The loop keeps going after a match, so with
        // duplicate GUIDs the last match decides where the grid ends up.
        if (mIssues != null) {
            int pos = 0;

            for(DatabaseIssue issue : mIssues) {
                if(issue.getGuid().equals(guid)) {
                    mRecyclerGridView.scrollToPosition(pos);
                }

                pos++;
            }
        }
    }
}
