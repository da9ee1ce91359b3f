/*
 * Shows one library tab: a card of issues for the main products, a card for secondary products,
 * and an optional card of news headlines. onCreate reads the arguments packed by newInstance,
 * creates two issue loaders that share the fragment's loader manager under distinct ids, and
 * subscribes to a news feed provider when a feed URL is given. Both loaders report to
 * onIssuesLoaded. It caches each list in a field and pushes it to the matching view, so views
 * created later can show data that arrived earlier. Issue clicks go to the host activity, which
 * onAttach requires to implement IssueCallbacks; headline clicks open an article screen.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.loader.DatabaseIssueUtils;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.loader.LatestIssuesLoader;
import fi.selbenix.maggio.library.loader.MultiProductLoader;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsArticleActivity;
import fi.selbenix.maggio.library.news.NewsFeedProvider;
import fi.selbenix.maggio.library.news.NewsFeedProviderHolder;
import fi.selbenix.maggio.library.news.NewsResponse;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.view.HeadlinesView;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.LatestIssuesView;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.richiekit.Assertions;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LatestIssuesFragment extends Fragment implements IssueLoader.IssueLoaderListener, NewsFeedProvider.NewsFeedUpdateListener, TabConfigEquality, HeadlinesView.Listener, IssueViewHolderProvider, LatestIssuesView.Listener {
	/**
	 * Argument bundle keys; newInstance writes every one of them and onCreate reads them back.
	 */
	private static final String KEY_MAIN_PRODUCTS_IDS = "main_products_ids";
	private static final String KEY_SECONDARY_PRODUCTS_IDS = "secondary_products_ids";
	private static final String KEY_PUBLISH_DATE_SECONDARY_PRODUCT_IDS = "publish_date_additional_secondary_product_tags";
	private static final String KEY_PUBLISH_DATE_TIMEZONE = "publish_date_timezone";
	private static final String KEY_FEED_URL = "feedurl";
	private static final String KEY_POSITION = "position";

	/**
	 * Each loader gets its own id, because both are registered through the same loader manager.
	 */
	private static final int SECONDARY_ISSUES_LOADER_ID = 2;
	private static final int LATEST_ISSUES_LOADER_ID = 1;

	/**
	 * Registered in onResume and unregistered in onPause, so progress broadcasts are only handled
	 * while the fragment is resumed.
	 */
	private BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);
	/**
	 * Set in onAttach and cleared in onDetach; onIssueClicked relies on it being non-null.
	 */
	private IssueCallbacks mCallbacks;
	private LocalBroadcastManager mBroadcastManager;
	private NewsFeedProvider mNewsFeedProvider;

	private LatestIssuesLoader mLatestIssuesLoader;
	private MultiProductLoader mSecondaryIssuesLoader;
	private UserProfile mUserProfile;

	private String[] mMainProducts;
	private String[] mSecondaryProducts;
	private String[] mPublishDateAdditionalSecondaryProducts;
	private String mPublishDateTimezone;
	private String mFeedUrl;
	private int mPosition;

	/**
	 * Latest loader results, null until the first load; onCreateView hands them to newly inflated
	 * views.
	 */
	private List<DatabaseIssue> mMainIssues;
	private List<DatabaseIssue> mSecondaryIssues;

	private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
	private View mMainProductsCardView;
	private View mSecondaryProductsCardView;
	private LatestIssuesView mMainIssuesView;
	private LatestIssuesView mSecondaryIssuesView;
	private View mNewsCardView;
	private HeadlinesView mHeadlinesView;

	/**
	 * Values go into the arguments bundle rather than fields, so they are restored when the system
	 * re-creates the fragment. mainProductTags must be non-null, since onCreate asserts on it; the
	 * other arrays and strings may be null.
	 */
	@NonNull
	public static LatestIssuesFragment newInstance(@NonNull final String[] mainProductTags, final String[] secondaryProductTags, final String[] publishDateAdditionalSecondaryProducts, final String timezone, final String feedUrl, final int position) {
		LatestIssuesFragment frag = new LatestIssuesFragment();

		Bundle args = new Bundle();
		args.putStringArray(KEY_MAIN_PRODUCTS_IDS, mainProductTags);
		args.putStringArray(KEY_SECONDARY_PRODUCTS_IDS, secondaryProductTags);
		args.putStringArray(KEY_PUBLISH_DATE_SECONDARY_PRODUCT_IDS, publishDateAdditionalSecondaryProducts);
		args.putString(KEY_PUBLISH_DATE_TIMEZONE, timezone);
		args.putString(KEY_FEED_URL, feedUrl);
		args.putInt(KEY_POSITION, position);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes arguments exist, so the fragment must be created through newInstance.
		Bundle args = getArguments();
		mUserProfile = UserProfile.newInstance(getContext());
		mMainProducts = args.getStringArray(KEY_MAIN_PRODUCTS_IDS);
		mSecondaryProducts = args.getStringArray(KEY_SECONDARY_PRODUCTS_IDS);
		mPublishDateAdditionalSecondaryProducts = args.getStringArray(KEY_PUBLISH_DATE_SECONDARY_PRODUCT_IDS);
		mPublishDateTimezone = args.getString(KEY_PUBLISH_DATE_TIMEZONE);
		mFeedUrl = args.getString(KEY_FEED_URL);
		// A feed provider is only used when a URL was given; the listener added here is removed in
		// onDestroy, and update() starts a fetch right away.
		if (mFeedUrl != null) {
			mNewsFeedProvider = NewsFeedProviderHolder.getInstance().getNewsFeedProvider(mFeedUrl);
			mNewsFeedProvider.addListener(this);
			mNewsFeedProvider.update();
		}

		// Defaults to -1 only when the key is absent; newInstance always sets it.
		mPosition = args.getInt(KEY_POSITION, -1);

		Assertions.assertTrue(mMainProducts != null);
		mLatestIssuesLoader = new LatestIssuesLoader(getContext(), this, getLoaderManager(), mMainProducts, LATEST_ISSUES_LOADER_ID);
		mLatestIssuesLoader.setListener(this);

		// The secondary loader loads both tag lists together; onIssuesLoaded later filters the
		// publish-date part.
		final String[] combinedSecondaryProducts = getCombinedSecondaryProducts(mSecondaryProducts, mPublishDateAdditionalSecondaryProducts);
		mSecondaryIssuesLoader = new MultiProductLoader(getContext(), this, getLoaderManager(), combinedSecondaryProducts, SECONDARY_ISSUES_LOADER_ID);
		mSecondaryIssuesLoader.setListener(this);

		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	}

	/**
	 * Concatenates the two arrays and treats null as empty; for example ["a","b"] and ["c"] give
	 * ["a","b","c"], and two nulls give an empty array.
	 */
	private static String[] getCombinedSecondaryProducts(String[] secondaryProducts, String[] publishDateSecondaryProducts) {
		final int secondaryProductsLength = secondaryProducts != null ? secondaryProducts.length : 0;
		final int publishDateSecondaryProductsLength = publishDateSecondaryProducts != null ? publishDateSecondaryProducts.length : 0;
		String[] combinedProducts = new String[secondaryProductsLength + publishDateSecondaryProductsLength];

		if (secondaryProductsLength > 0){
			System.arraycopy(secondaryProducts, 0, combinedProducts, 0, secondaryProductsLength);
		}

		if (publishDateSecondaryProductsLength > 0){
			System.arraycopy(publishDateSecondaryProducts, 0, combinedProducts, secondaryProductsLength, publishDateSecondaryProductsLength);
		}
		return combinedProducts;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The receiver is registered before the loaders resume, so progress broadcasts sent during
		// refresh are not missed.
		mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());

		// Each loader is resumed before it is refreshed, so returning to the fragment reloads both
		// lists.
		mLatestIssuesLoader.resume();
		mSecondaryIssuesLoader.resume();
		mLatestIssuesLoader.refresh();
		mSecondaryIssuesLoader.refresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
		mLatestIssuesLoader.pause();
		mSecondaryIssuesLoader.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mNewsFeedProvider != null) {
			mNewsFeedProvider.removeListener(this);
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		Activity activity = getActivity();
		// Fails fast if the host cannot receive issue selections, instead of failing later on a
		// click.
		if (activity instanceof IssueCallbacks) {
			mCallbacks = (IssueCallbacks) activity;
		} else {
			throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public int getPosition() {
		return mPosition;
	}

	/**
	 * Arrays.equals treats two nulls as equal and compares element order, so the same tags in a
	 * different order do not match; TextUtils.equals is null-safe the same way for the strings.
	 */
	@Override
	public boolean matches(final TabConfiguration tabConfiguration) {
		// Matches only a tab configuration with the same products and feed that this fragment shows.
		String feedUrl = tabConfiguration.newsFeedConfig != null ? tabConfiguration.newsFeedConfig.url : null;
		return Arrays.equals(tabConfiguration.mainProductTags, mMainProducts)
				&& Arrays.equals(tabConfiguration.secondaryProductTags, mSecondaryProducts)
				&& Arrays.equals(tabConfiguration.publishDateAdditionalSecondaryProductTags, mPublishDateAdditionalSecondaryProducts)
				&& TextUtils.equals(tabConfiguration.publishDateTimezone, mPublishDateTimezone)
				&& TextUtils.equals(feedUrl, mFeedUrl);
	}

	/**
	 * The feed refetches each time the tab becomes visible, on top of the fetch started in
	 * onCreate.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mNewsFeedProvider != null) {
			mNewsFeedProvider.update();
		}
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.m_fragment_latest_issues, container, false);

		ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
		mMainProductsCardView = view.findViewById(R.id.main_issues_card_view);
		mSecondaryProductsCardView = view.findViewById(R.id.secondary_issues_card_view);

		// The card is hidden when no secondary tags are configured, but onIssuesLoaded can show it
		// again if the combined load, including publish-date tags, yields issues.
		boolean hideSecondaryProducts = mSecondaryProducts == null || mSecondaryProducts.length == 0;
		if (hideSecondaryProducts) {
			mSecondaryProductsCardView.setVisibility(View.GONE);
		}

		// API 21 and later get drawable backgrounds; older versions fall back to solid colors.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mMainProductsCardView.setBackground(colorsConfiguration.getMainLatestIssuesBackground());
			mSecondaryProductsCardView.setBackground(colorsConfiguration.getSecondaryLatestIssuesBackground());
		} else {
			mMainProductsCardView.setBackgroundColor(colorsConfiguration.getMainLatestIssuesSolidBackgroundColor());
			mSecondaryProductsCardView.setBackgroundColor(colorsConfiguration.getSecondaryLatestIssuesSolidBackgroundColor());
		}

		TextView secondaryIssuesTitle = (TextView) view.findViewById(R.id.secondary_issues_title);
		secondaryIssuesTitle.setText(mLocaleContext.getString(R.string.ui_latest_issues_supplements_title));
		secondaryIssuesTitle.setTextColor(colorsConfiguration.getSecondaryLatestIssuesTitleColor());

		TextView newsTitle = (TextView) view.findViewById(R.id.news_title);
		newsTitle.setText(mLocaleContext.getString(R.string.ui_latest_issues_news_title));
		newsTitle.setTextColor(colorsConfiguration.getLatestIssuesNewsTitleColor());

		mMainIssuesView = (LatestIssuesView) view.findViewById(R.id.main_issues_view);
		mMainIssuesView.setGravity(Gravity.CENTER_HORIZONTAL);
		// mMainIssues is still null here if no load has finished yet.
		mMainIssuesView.setIssues(mMainIssues);
		mMainIssuesView.setListener(this);
		mMainIssuesView.setIssuesTitleColor(colorsConfiguration.getMainLatestIssuesIssueTitleColor());

		mSecondaryIssuesView = (LatestIssuesView) view.findViewById(R.id.secondary_issues_view);
		mSecondaryIssuesView.setGravity(Gravity.START);
		mSecondaryIssuesView.setIssues(mSecondaryIssues);
		mSecondaryIssuesView.setListener(this);
		mSecondaryIssuesView.setIssuesTitleColor(colorsConfiguration.getSecondaryLatestIssuesIssueTitleColor());


		// Main fills the width and secondary gets a reduced height. Without a news feed both get
		// more height.
		if (mFeedUrl != null) {
			mMainIssuesView.setLayoutPriority(LatestIssuesView.FILL_WIDTH);
			mSecondaryIssuesView.setLayoutPriority(LatestIssuesView.REDUCED_HEIGHT);
		} else {
			mMainIssuesView.setLayoutPriority(LatestIssuesView.FILL_WIDTH_EXTRA_HEIGHT);
			mSecondaryIssuesView.setLayoutPriority(LatestIssuesView.LESS_REDUCED_HEIGHT);
		}

		mNewsCardView = view.findViewById(R.id.news_card_view);
		// Kept hidden until onNewsFeedUpdated receives at least one article.
		mNewsCardView.setVisibility(View.GONE);

		mHeadlinesView = (HeadlinesView) view.findViewById(R.id.headlines_view);
		mHeadlinesView.setListener(this);

		// Refreshing after the views exist lets results land in them directly.
		mLatestIssuesLoader.refresh();
		mSecondaryIssuesLoader.refresh();
		return view;
	}

	@Override
	public void onIssuesLoaded(final IssueLoader loader, @NonNull final List<DatabaseIssue> issues) {
		// Loaders are told apart by identity; any loader other than the latest-issues one is
		// treated as the secondary loader.
		if (loader == mLatestIssuesLoader) {
			mMainIssues = issues;
			mMainIssuesView.setIssues(issues);
		} else {
			// Filtering needs both the publish-date tag list and the timezone, and it compares
			// against the current time at delivery; otherwise every loaded issue is shown.
			if (mPublishDateAdditionalSecondaryProducts != null && mPublishDateTimezone != null) {
				Date filterDate = new Date();
				mSecondaryIssues = DatabaseIssueUtils.filterIssuesByTagOrDate(issues, mPublishDateAdditionalSecondaryProducts, mPublishDateTimezone, DatabaseIssueUtils.DATE_FORMAT, filterDate);
			} else {
				mSecondaryIssues = issues;
			}

			// Card visibility follows the filtered result, so an empty filter hides the whole
			// secondary section.
			if (mSecondaryIssues.size() == 0) {
				mSecondaryProductsCardView.setVisibility(View.GONE);
			} else {
				mSecondaryProductsCardView.setVisibility(View.VISIBLE);
			}
			mSecondaryIssuesView.setIssues(mSecondaryIssues);
		}
	}

	@Override
	public void onNewsFeedUpdated(@Nullable NewsResponse response) {
		// Updates that arrive before onCreateView, while mNewsCardView is still null, or that have
		// no articles, leave the card unchanged. Images are cropped unless the response's
		// configuration explicitly disables it.
		if (mNewsCardView != null && responseContainsArticles(response)) {
			boolean cropCovers = response.configuration == null || response.configuration.cropImagesToFill;
			mNewsCardView.setVisibility(View.VISIBLE);
			mHeadlinesView.setArticles(response.articles, cropCovers);
		}
	}

	@Override
	public void onIssueClicked(@NonNull final DatabaseIssue issue, @NonNull final View coverView) {
		mCallbacks.onIssueSelected(issue, coverView);
	}

	@Nullable
	@Override
	public IssueViewHolder getIssueViewHolder(final Uri uri) {
		// The main view is searched first; the secondary view is tried only when the main view has
		// no holder for the URI.
		IssueViewHolder issueViewHolder = mMainIssuesView.getIssueViewHolder(uri);
		if (issueViewHolder == null) {
			issueViewHolder = mSecondaryIssuesView.getIssueViewHolder(uri);
		}
		return issueViewHolder;
	}

	@Override
	public void onHeadlineClicked(final int position) {
		if (mNewsFeedProvider == null) {
			return;
		}
		// The article screen is given the provider's last successful response together with the
		// tapped position, and nothing happens when that response has no articles.
		NewsResponse response = mNewsFeedProvider.getLastSuccessfulUpdate();
		if (response == null || response.articles == null || response.articles.length == 0) {
			return;
		}

		final Intent intent = new Intent(getActivity(), NewsArticleActivity.class);
		intent.putExtra("response", response);
		intent.putExtra("position", position);

		startActivity(intent);
	}

	private static boolean responseContainsArticles(final NewsResponse response) {
		return response != null && response.articles != null && response.articles.length > 0;
	}
}
