/*
 * Builds the library's pager pages: one page per TabConfiguration, then an optional bookmarks
 * page, then the downloaded-issues and settings pages as the last two. Page count, fragment
 * creation, titles, tab icons, item ids and fragment positions all come from getCount() and
 * mTabConfigurations, so the fixed pages are addressed from the end (count - 3, count - 2, count -
 * 1). setTabConfigurations swaps the array, moves the item id base when the contents differ,
 * notifies the pager and then the Callbacks listener. The tab title provider gives
 * SlidingTabLayout a view and a left, center or right group for each position.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsFragment;
import fi.selbenix.maggio.library.ui.view.SlidingTabLayout;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for the pages of the library.
 */
public class LibraryPageAdapter extends FragmentPagerAdapter {
    /**
     * Base added to configured-tab positions in getItemId. It grows by the old tab count whenever
     * the configuration changes, so every configured page gets an id it has not used before and
     * FragmentPagerAdapter builds new fragments instead of reusing ones tagged with an old id.
     */
    private int mItemIdentifierStart = 0;

    /**
     * Null until setTabConfigurations is called; every reader treats null as zero configured tabs.
     */
    private TabConfiguration[] mTabConfigurations;
    private final LocaleContext mLocaleContext;
    private final Callbacks mListener;
    private final Context mContext;
    private final SlidingTabLayout.TabTitleProvider mTabTitleProvider;

    LibraryPageAdapter(final LocaleContext localeContext, final FragmentManager fm, final Context context, final Callbacks listener) {
        super(fm);
        mLocaleContext = localeContext;
        mListener = listener;
        mContext = context;

        // Bridges SlidingTabLayout to this adapter's positions; both methods read getCount() at
        // call time, so they follow bookmark visibility and configuration changes.
        mTabTitleProvider = new SlidingTabLayout.TabTitleProvider() {
            @Override
            public View getTitleView(final int position) {
                return getViewForIndex(position);
            }

            @Override
            public int getTabGroup(final int position) {
                // The last two pages (downloaded issues, settings) and the bookmarks page always
                // go in the right group.
                if (position >= getCount() - 2 || positionIsBookmarks(position)) {
                    return SlidingTabLayout.TAB_GROUP_RIGHT;
                } else {
                    // assume all tabs to be unpinned initially
                    int group = SlidingTabLayout.TAB_GROUP_CENTER;

                    // Any other pinning value leaves the tab in the center group.
                    if (mTabConfigurations != null && position < mTabConfigurations.length) {
                        switch (mTabConfigurations[position].getPinning()) {
                            case TabConfiguration.PINNING_NONE:
                                group = SlidingTabLayout.TAB_GROUP_CENTER;
                                break;
                            case TabConfiguration.PINNING_LEFT:
                                group = SlidingTabLayout.TAB_GROUP_LEFT;
                                break;
                            case TabConfiguration.PINNING_RIGHT:
                                group = SlidingTabLayout.TAB_GROUP_RIGHT;
                                break;
                        }
                    }

                    return group;
                }
            }
        };
    }

    /**
     * Notifies the adapter of a data set change, ignoring an {@link IllegalStateException} if one is thrown.
     */
    public void clear(){
        // Asks the pager to re-query getItemPosition for its existing fragments; an
        // IllegalStateException from that pass is swallowed, so callers never see it.
        try {
            notifyDataSetChanged();
        } catch(IllegalStateException e){
            // ignored
        }
    }

    /**
     * Get the {@link fi.selbenix.maggio.library.ui.view.SlidingTabLayout.TabTitleProvider} providing this
     * adapter's titles and title styles.
     *
     * @return {@link fi.selbenix.maggio.library.ui.view.SlidingTabLayout.TabTitleProvider} of this adapter
     */
    SlidingTabLayout.TabTitleProvider getTabTitleProvider() {
        return mTabTitleProvider;
    }

    /**
     * Set tab configurations used by this adapter.
     */
    void setTabConfigurations(TabConfiguration[] tabConfigurations) {
        // Arrays.equals compares element by element with TabConfiguration.equals and counts two
        // nulls as equal; a null old array counts as zero tabs.
        final boolean tabConfigurationChanged = !Arrays.equals(mTabConfigurations, tabConfigurations);
        final int previousTabCount = mTabConfigurations != null ? mTabConfigurations.length : 0;

        if (tabConfigurationChanged) {
            // Example: 3 old tabs and a base of 0 give a base of 3, so configured position 1 now
            // has id 4 instead of 1. An unchanged array keeps the ids, so its fragments are
            // reused.
            mItemIdentifierStart += previousTabCount;
        }

        mTabConfigurations = tabConfigurations;

        // The pager is notified before the listener runs, so the listener already sees the new
        // count. The listener is called even when nothing changed, with false.
        notifyDataSetChanged();
        mListener.onPagesChanged(tabConfigurationChanged);
    }

    @Override
    public Fragment getItem(final int position) {
        final Fragment fragment;

        // Fixed pages are checked first. With no configurations the count is 2 or 3, so every
        // position hits one of the fixed branches.
        if (positionIsBookmarks(position)) {
            fragment = BookmarksFragment.newInstance();
        } else if (position == getCount() - 2) {
            fragment = DownloadedIssuesFragment.newInstance();
        } else if (position == getCount() - 1) {
            fragment = SettingsPageFragment.newInstance();
        } else if (mTabConfigurations != null) {
            final TabConfiguration tabConfiguration = mTabConfigurations[position];

            // Fields are checked in this order: main product tags give a latest-issues page, which
            // also gets the news feed URL if there is one. Next come a news page, a web page, a
            // plain product grid and a springboard. A configuration with none of these yields
            // null.
            if (tabConfiguration.mainProductTags != null) {
                final String newsFeedUrl = tabConfiguration.newsFeedConfig != null
                        ? tabConfiguration.newsFeedConfig.url
                        : null;
                fragment = LatestIssuesFragment.newInstance(tabConfiguration.mainProductTags,
                        tabConfiguration.secondaryProductTags,
                        tabConfiguration.publishDateAdditionalSecondaryProductTags,
                        tabConfiguration.publishDateTimezone,
                        newsFeedUrl,
                        position);
            } else if (tabConfiguration.newsFeedConfig != null) {
                fragment = NewsFragment.newInstance(tabConfiguration.newsFeedConfig.url, position,
                        tabConfiguration.newsFeedConfig.isBigStyleEnabledForFirstArticle());
            } else if (tabConfiguration.contentUrl != null) {
                fragment = WebFragment.newInstance(tabConfiguration.contentUrl, position);
            } else if (tabConfiguration.getProductTags() != null) {
                fragment = ProductsFragment.newInstance(tabConfiguration.getProductTags(), position);
            } else if (tabConfiguration.springboardTabs != null) {
                fragment = SpringboardFragment.newInstance(getSpringboardTabs(tabConfiguration.springboardTabs, mTabConfigurations), position);
            } else {
                fragment = null;
            }
        } else {
            // no tab configurations available
            fragment = null;
        }

        return fragment;
    }

    /**
     * Create the springboard tabs for the given tab identifiers, looking up product tags from the tab configurations.
     *
     * @param springboardTabArray the array of springboard tabs the springboard should display
     * @param tabConfigurations the tab configurations we can fetch product tags from
     * @return the springboard tabs that have product tags
     */
    private static SpringboardTab[] getSpringboardTabs(String[] springboardTabArray, TabConfiguration[] tabConfigurations) {
        // Output follows the order of the requested identifiers. Each identifier uses the first
        // configuration with that identifier. A match without product tags is logged and skipped,
        // and an identifier with no match is dropped. Example: requesting a, b and c, where b has
        // no tags and c is absent, gives only a.
        List<SpringboardTab> springboardTabs = new ArrayList<>();

        for (String springboardTab : springboardTabArray) {
            for (TabConfiguration tc : tabConfigurations) {
                if (springboardTab.equals(tc.identifier)) {
                    String[] productTags = tc.getProductTags();

                    if (productTags == null) {
                        Log.warn("No product tags in tab configuration.");
                    } else {
                        springboardTabs.add(new SpringboardTab(springboardTab, productTags));
                    }
                    break;
                }
            }
        }

        return springboardTabs.toArray(new SpringboardTab[springboardTabs.size()]);
    }

    /**
     * For a provided {@link TabConfiguration} identifier, return that item's position in this {@link PagerAdapter}.
     *
     * @param identifier of the requested {@link TabConfiguration} to find in this {@link PagerAdapter}
     * @return Its position, or {@link PagerAdapter#POSITION_NONE} if not found.
     */
    int getItemPosition(final String identifier) {
        // Linear search returning the first index whose identifier matches; identifier must be
        // non-null because equals is called on it.
        if (mTabConfigurations != null) {
            for (int i = 0, size = mTabConfigurations.length; i < size; i++) {
                final TabConfiguration currentTabConfiguration = mTabConfigurations[i];
                if (identifier.equals(currentTabConfiguration.identifier)) {
                    return i;
                }
            }

            return POSITION_NONE;
        } else {
            return POSITION_NONE;
        }
    }

    /**
     * The pager calls this after notifyDataSetChanged; POSITION_NONE makes it drop the fragment
     * and recreate that page through getItem.
     */
    @Override
    public int getItemPosition(final Object object) {
        //showing my library or settings, always last.
        if (object instanceof BookmarksFragment) {
            return getCount() - 3;
        } else if(object instanceof DownloadedIssuesFragment) {
            return getCount() - 2;
        } else if (object instanceof SettingsPageFragment) {
            return getCount() - 1;
        }
        //products fragment, or loading products fragment
        else if (mTabConfigurations != null && mTabConfigurations.length != 0) {
            // Fragments for configured tabs must implement TabConfigEquality; any other type
            // reaching here throws.
            if (!(object instanceof TabConfigEquality)) {
                throw new IllegalStateException("Fragment type not supported");
            }
            final TabConfigEquality fragment = (TabConfigEquality)object;
            int position = fragment.getPosition();
            //out of bounds, -2 indicates we deleted this page (PagerAdapter 'Dataset has changed' will recreate)
            if (position >= mTabConfigurations.length) {
                Log.warn("Fragment does not have an associated tab configuration");
                position = POSITION_NONE;
            }
            //confirm this tab config is the same as previous index.
            else {
                TabConfiguration tabConfig = mTabConfigurations[position];
                // A fragment keeps its slot only if the configuration now at its old index still
                // matches it, for example the same product tags.
                if (!fragment.matches(tabConfig)) {
                    position = POSITION_NONE;
                }
            }
            return position;
        }

        // Reached when a configured-tab fragment is queried while no configurations are loaded.
        Log.warn("asked for position of ProductsFragment when no products loaded?, fragment: " + object);
        return POSITION_NONE;
    }

    @Override
    public long getItemId(final int position) {
        // The fixed pages keep constant ids at the top of the long range (settings MAX_VALUE,
        // downloaded issues MAX_VALUE - 1, bookmarks MAX_VALUE - 2), so they never clash with
        // configured ids and survive configuration changes. Example: with a base of 3, configured
        // position 1 gets id 4.
        return position == getCount() - 1
                ? Long.MAX_VALUE : position == getCount() - 2
                ? Long.MAX_VALUE - 1 : positionIsBookmarks(position) ?
                Long.MAX_VALUE - 2 : mTabConfigurations != null
                ? mItemIdentifierStart + position : position;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        final int totalCount = getCount();

        if (positionIsBookmarks(position)) {
            return mLocaleContext.getString(R.string.ui_tab_title_bookmarks);
        }

        else if (position == totalCount - 2) {
            return mLocaleContext.getString(R.string.ui_tab_title_mylib);
        } else if (position == totalCount - 1) {
            return mLocaleContext.getString(R.string.ui_menu_title_settings);
        } else {
            // Configured tabs take their title from the configuration; with no configurations the
            // title is null.
            return mTabConfigurations != null && mTabConfigurations.length != 0 ? mTabConfigurations[position].name : null;
        }
    }

    @Override
    public int getCount() {
        // Two fixed pages plus one per configuration, plus one more while bookmarks are shown.
        int count = mTabConfigurations != null ? 2 + mTabConfigurations.length : 2;
        return showBookmarks() ? count + 1 : count;
    }

    /**
     * Fixed pages get an icon ImageView; configured tabs get an empty TextView.
     */
    private View getViewForIndex(final int index) {
        final View ret;
        final int count = getCount();
        final Resources resources = mContext.getResources();

        if (positionIsBookmarks(index)) {
            ImageView icon = new ImageView(mContext);
            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark_black_24dp));
            ret = icon;
        } else if (index == count - 2) {
            ImageView icon = new ImageView(mContext);
            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_archive_black_24dp));
            ret = icon;
        }
        else if(index == count - 1) {
            ImageView icon = new ImageView(mContext);
            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_settings_black_24dp));
            ret = icon;
        } else {
            ret = new TextView(mContext);
        }

        return ret;
    }

    private boolean positionIsBookmarks(final int position) {
        // The bookmarks slot is count - 3 only while bookmarks are shown; otherwise that position
        // belongs to the last configured tab.
        return position == getCount() - 3 && showBookmarks();
    }

    private boolean showBookmarks() {
        // Checked on every call, so the page count changes as soon as a bookmarks provider is set
        // or removed.
        return BookmarksProviderHolder.INSTANCE.bookmarksProvider() != null;
    }

    /**
     * Called after every setTabConfigurations call; the flag tells whether the array's contents
     * differed.
     */
    interface Callbacks {
        void onPagesChanged(boolean tabConfigurationChanged);
    }
}
