/*
 * Shows the articles of a NewsResponse passed in the launching intent as swipeable pages in a
 * ViewPager. onCreate builds the pager and adapter, setStartPosition picks the first page shown,
 * and onSaveInstanceState records the current page so recreation returns to it. Links tapped
 * inside a page arrive through onLinkClicked and are passed to CommonIntentLauncher.
 */
package fi.selbenix.maggio.library.news;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import fi.selbenix.richiekit.CommonIntentLauncher;

/**
 * Activity for displaying news articles in a ViewPager.
 */
public class NewsArticleActivity extends Activity implements NewsPagerAdapter.WebViewListener {

    public static final String KEY_RESPONSE = "response";
    public static final String KEY_POSITION = "position";

    private ViewPager mViewPager;
    private NewsPagerAdapter mNewsPagerAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPager = new ViewPager(this);
        final NewsResponse newsResponse = getIntent().getParcelableExtra(KEY_RESPONSE);
        if (newsResponse != null && newsResponse.articles != null) {
            // The activity is passed twice; because it implements
            // NewsPagerAdapter.WebViewListener, link taps can reach onLinkClicked.
            mNewsPagerAdapter = new NewsPagerAdapter(this, this);
            mNewsPagerAdapter.setArticlesWithResponse(newsResponse);
            mViewPager.setAdapter(mNewsPagerAdapter);
            setContentView(mViewPager);
            setStartPosition(mViewPager, savedInstanceState);
        } else {
            // News articles were not included in intent, close activity.
            finish();
        }
    }

    /**
     * A position saved by a recreated activity wins over the intent's position; -1 marks that none
     * was saved, and with neither the first page, 0, is shown. E.g. launched at 3, swiped to 5,
     * then rotated: page 5 is restored.
     */
    private void setStartPosition(final ViewPager viewPager, final Bundle savedInstanceState) {
        final int position;
        int savedPosition = -1;
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt(KEY_POSITION, -1);
        }
        if (savedPosition >= 0) {
            position = savedPosition;
        } else {
            position = getIntent().getIntExtra(KEY_POSITION, 0);
        }
        viewPager.setCurrentItem(position);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (mViewPager != null) {
            final int currentPosition = mViewPager.getCurrentItem();
            outState.putInt(KEY_POSITION, currentPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLinkClicked(final String url) {
        CommonIntentLauncher.openUrl(url, this);
    }
}
