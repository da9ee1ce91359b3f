/*
 * Tab fragment that lists one feed's articles. Its feed URL, tab position and first-article style
 * are read from the arguments bundle. onCreate gets the shared provider for that URL, subscribes
 * and asks for an update; onCreateView shows the provider's last good response, and onDestroy
 * unsubscribes. A tap sends the whole response and the tapped index to NewsArticleActivity, and
 * getPosition and matches tie the fragment to its tab configuration.
 */
package fi.selbenix.maggio.library.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.ui.TabConfigEquality;

/**
 * A tab that lists the articles of one news feed. Tapping an article opens it in
 * NewsArticleActivity, where the other articles are a swipe away.
 */
public class NewsFragment extends Fragment implements TabConfigEquality,
        NewsFeedProvider.NewsFeedUpdateListener, AdapterView.OnItemClickListener {

    private static final String KEY_FEED_URL = "feedurl";
    private static final String KEY_POSITION = "position";
    private static final String KEY_BIG_FIRST_ARTICLE = "bigfirstarticle";

    private String mFeedUrl;
    private int mPosition;
    private NewsFeedProvider mNewsFeedProvider;
    private NewsListAdapter mNewsListAdapter;

    /**
     * The values are kept in the arguments rather than in fields, because the system re-creates
     * fragments with the empty constructor and restores only the bundle.
     */
    public static NewsFragment newInstance(final String feedUrl, final int position,
                                           final boolean isBigStyleEnabledForFirstArticle) {
        final NewsFragment fragment = new NewsFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_FEED_URL, feedUrl);
        args.putInt(KEY_POSITION, position);
        args.putBoolean(KEY_BIG_FIRST_ARTICLE, isBigStyleEnabledForFirstArticle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mFeedUrl = args.getString(KEY_FEED_URL);
        mPosition = args.getInt(KEY_POSITION, -1);
        mNewsListAdapter = new NewsListAdapter(getContext());
        mNewsListAdapter.setBigFirstItemEnabled(args.getBoolean(KEY_BIG_FIRST_ARTICLE, true));
        // A null URL leaves the fragment without a provider: the list stays empty and the
        // lifecycle methods skip the provider.
        if (mFeedUrl != null) {
            mNewsFeedProvider = NewsFeedProviderHolder.getInstance().getNewsFeedProvider(mFeedUrl);
            mNewsFeedProvider.addListener(this);
            mNewsFeedProvider.update();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.m_fragment_news, container, false);
        final ListView listView = (ListView) view.findViewById(R.id.m_news_list);
        listView.setAdapter(mNewsListAdapter);
        listView.setOnItemClickListener(this);
        // Fills the list from the cached response, since an update may have finished before the
        // view existed; a null cache leaves the list empty.
        if (mNewsFeedProvider != null) {
            onNewsFeedUpdated(mNewsFeedProvider.getLastSuccessfulUpdate());
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNewsFeedProvider != null) {
            mNewsFeedProvider.removeListener(this);
        }
    }

    @Override
    public void onNewsFeedUpdated(@Nullable final NewsResponse response) {
        // A null response, or one without articles, keeps the current list. A missing
        // configuration means images are cropped, which matches the Configuration default.
        if (response != null && response.articles != null) {
            mNewsListAdapter.setCropImagesToFill(response.configuration == null
                    || response.configuration.cropImagesToFill);
            mNewsListAdapter.setArticlesWithResponse(response);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Intent intent = new Intent(getActivity(), NewsArticleActivity.class);
        // The adapter's current response is sent whole so that the article screen can page through
        // every article; position is the index of the tapped list row.
        intent.putExtra(NewsArticleActivity.KEY_RESPONSE, mNewsListAdapter.getNewsResponse());
        intent.putExtra(NewsArticleActivity.KEY_POSITION, position);
        startActivity(intent);
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean matches(final TabConfiguration tabConfiguration) {
        // Matches only news tabs whose feed URL equals this fragment's URL; a fragment without a
        // URL matches no tab.
        return tabConfiguration.newsFeedConfig != null && mFeedUrl != null
                && mFeedUrl.equals(tabConfiguration.newsFeedConfig.url);
    }
}
