/*
 * Drives a pager of spread fragments and keeps the reader's current page, its on-screen spread and
 * the rule engine in step. The pager calls instantiateItem and destroyItem, which gather fragment
 * adds and removes into one transaction. finishUpdate commits that transaction and then checks
 * which spread view should count as appeared. A page change arrives through setCurrentPage or the
 * pager's onPageSelected, and both end in navigatedToCurrentPage, which posts the visible pages to
 * the rule engine and reports the page to analytics. The lifecycle calls onAppear, onStop,
 * viewRemovedFromWindow and onDestroy set the flags that decide whether a spread may be shown as
 * appeared and whether posted updates still run.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.AnalyticsUtils;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;

/**
 * Pages the spreads of an issue as SpreadFragments, one position a spread. It keeps the current
 * page, tells the spread on screen that it appeared or disappeared, gives the rule engine the
 * orientation and the visible pages, and reports each page navigated to to the presentation's
 * analytics listener. Paging stops while a spread is zoomed.
 */
public class PagesPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, ZoomView.ZoomViewListener {
    private final FragmentManager mFragmentManager;
    private final RuleEngine mRuleEngine;
    private final String mPresentationIdentifier;
    private final IssueViewModel mIssue;
    private final SpreadPager mSpreadPager;
    /**
     * Posts the visible-pages update to the main looper so that it runs after the current
     * main-thread work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the live fragments keyed by pager position, so that orientation changes and onDestroy
     * can reach every one of them.
     */
    private final SparseArray<SpreadFragment> mFragments = new SparseArray<>();
    /**
     * Opened lazily by the first add or remove of a pager update and shared by all of them until
     * finishUpdate commits it.
     */
    private FragmentTransaction mCurrentTransaction;
    private SpreadFragment mPrimaryFragment;
    /**
     * The spread view that was last told didAppear, or null; it is used to send didDisappear
     * exactly once.
     */
    private SpreadView mAppearedSpreadView;

    /**
     * Stays INVALID until onOrientationChange gets a valid orientation.
     */
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;
    private PageViewModel mCurrentPage;
    /**
     * The gesture given with the latest setCurrentPage, kept until that navigation is reported.
     */
    private String mPendingGesture;
    /**
     * True from the start of a user drag until the pager goes idle.
     */
    private boolean mDragged;
    private boolean mAppeared;
    /**
     * Starts true; only viewRemovedFromWindow clears it, and only onAppear sets it again.
     */
    private boolean mInWindow = true;
    private boolean mDestroyed;
    /**
     * Spread index of the last reported navigation, used to tell the swipe direction; it is -1
     * before the first one, so a first dragged move counts as "leftswipe".
     */
    private int mLastPosition = -1;

    /**
     * The orientation in which the issue is shown now, or INVALID when it can't be shown in it.
     * An issue that uses spreads shows them in landscape even when its pages are portrait ones.
     */
    public static Issue.Orientation orientationForIssue(Display display, Configuration configuration, IssueViewModel issue) {
        // Uses the configuration's orientation and falls back to the display's resolution when the
        // configuration leaves it undefined.
        int orientation = configuration.orientation != Configuration.ORIENTATION_UNDEFINED
                ? configuration.orientation : AnalyticsUtils.getOrientationFromResolution(display);
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (landscape) {
            // Example: an issue that has only portrait pages but uses spreads, on a landscape
            // screen, gives LANDSCAPE rather than INVALID.
            return (issue.supportsLandscape() || issue.usesSpreadLayout()) ? Issue.Orientation.LANDSCAPE : Issue.Orientation.INVALID;
        }
        return issue.supportsPortrait() ? Issue.Orientation.PORTRAIT : Issue.Orientation.INVALID;
    }

    public PagesPagerAdapter(FragmentManager fragmentManager, RuleEngine ruleEngine, String presentationIdentifier,
                             IssueViewModel issue, SpreadPager spreadPager) {
        mFragmentManager = fragmentManager;
        mRuleEngine = ruleEngine;
        mPresentationIdentifier = presentationIdentifier;
        mIssue = issue;
        mSpreadPager = spreadPager;
        mCurrentPage = issue.getPage(0);

        // Registers as adapter and listener at once, so the pager may call back into this object
        // before the constructor returns.
        mSpreadPager.setAdapter(this);
        mSpreadPager.addOnPageChangeListener(this);
    }

    /*
     * Pages
     */

    @Override
    public int getCount() {
        // After onDestroy a count of 0 makes the pager drop every item.
        return mDestroyed ? 0 : mIssue.spreadCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurrentTransaction == null) {
            mCurrentTransaction = mFragmentManager.beginTransaction();
        }
        SpreadFragment fragment = SpreadFragment.newInstance(position, mPresentationIdentifier);
        fragment.setZoomViewListener(this);
        fragment.setOrientation(mOrientation);
        // Computed from the orientation known now; onOrientationChange updates fragments that
        // already exist.
        fragment.setForceOnePageLayout(forcesOnePageLayout(position));
        // The fragment is added into the pager's own container, and its view becomes the page view
        // that isViewFromObject matches.
        mCurrentTransaction.add(container.getId(), fragment);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        SpreadFragment fragment = (SpreadFragment) object;
        // Released first, so that the view is told didDisappear and dropped from
        // mAppearedSpreadView before the fragment goes.
        releaseFragment(fragment);
        if (mCurrentTransaction == null) {
            mCurrentTransaction = mFragmentManager.beginTransaction();
        }
        mCurrentTransaction.remove(fragment);
        mFragments.remove(position);
        // Clearing the primary fragment keeps updateAppearedSpread from using a fragment that has
        // been removed.
        if (fragment == mPrimaryFragment) {
            mPrimaryFragment = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only recorded here; the appearance change is made in finishUpdate, which the pager calls
        // after this.
        mPrimaryFragment = (SpreadFragment) object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurrentTransaction != null) {
            // commitAllowingStateLoss lets the commit go through even after state has been saved,
            // and executePendingTransactions runs it at once, so the primary fragment's view
            // exists when updateAppearedSpread reads it.
            mCurrentTransaction.commitAllowingStateLoss();
            mCurrentTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
        updateAppearedSpread();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by identity with the fragment's current view.
        return ((SpreadFragment) object).getView() == view;
    }

    /**
     * A single page is laid out alone, across the whole width, when the screen is portrait.
     */
    private boolean forcesOnePageLayout(int position) {
        // Example: in portrait, a spread of one page gives true and a spread of two pages gives
        // false; in landscape the result is always false.
        return mOrientation == Issue.Orientation.PORTRAIT && mIssue.getSpread(position).getPageCount() == 1;
    }

    private void releaseFragment(SpreadFragment fragment) {
        SpreadView spreadView = (SpreadView) fragment.getView();
        // Forgets the view here so that updateAppearedSpread won't tell it didDisappear a second
        // time.
        if (spreadView == mAppearedSpreadView) {
            mAppearedSpreadView = null;
        }
        // A spread view that was never given a spread has no page views to let go of.
        if (spreadView != null && spreadView.getPageViews() != null) {
            spreadView.didDisappear();
            spreadView.dispose();
            fragment.recycle();
        }
    }

    /*
     * Current page
     */

    public PageViewModel getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(PageViewModel page, String gesture) {
        mCurrentPage = page;
        mPendingGesture = gesture;
        // A pager out of the window gets no fragments; onAppear moves it.
        if (!mInWindow) {
            return;
        }
        // Example: the page is in spread 3 while the pager shows spread 1, so the pager jumps
        // there without animation and onPageSelected then reports the pending gesture; a page in
        // the spread already shown is reported directly.
        if (mSpreadPager.getCurrentItem() != page.getSpread().getIndexInIssue()) {
            mSpreadPager.setCurrentItem(page.getSpread().getIndexInIssue(), false);
        } else {
            navigatedToCurrentPage(gesture);
        }
    }

    @Override
    public void onPageSelected(int position) {
        SpreadViewModel spread = mIssue.getSpread(position);
        String gesture = mPendingGesture;
        // The spreads differ only when the user moved the pager, so the current page becomes that
        // spread's first page; after setCurrentPage they match and the chosen page and gesture are
        // kept.
        if (mCurrentPage.getSpread() != spread) {
            mCurrentPage = spread.getFirstPage();
            if (mDragged) {
                // Example: last position 2 and a drag to 3 gives "leftswipe"; a drag to 1 gives
                // "rightswipe".
                gesture = (position > mLastPosition) ? "leftswipe" : "rightswipe";
            }
        }
        navigatedToCurrentPage(gesture);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // SETTLING leaves the flag set, so a fling that settles after a drag still counts as
        // dragged when onPageSelected fires.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            mDragged = true;
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            mDragged = false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    private void navigatedToCurrentPage(String gesture) {
        // Cleared so that a later navigation can't report the same gesture again.
        mPendingGesture = null;
        mLastPosition = mCurrentPage.getSpread().getIndexInIssue();
        updateVisiblePages();

        // Analytics are sent only while the presentation is registered; the first argument is
        // passed as null.
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mPresentationIdentifier);
        if (presentationInfo != null) {
            AnalyticsListener listener = presentationInfo.getAnalyticsListener();
            listener.onNavigatedToPage(null, mCurrentPage.getIndexInIssue(), mCurrentPage.getTitle(), mCurrentPage.getKicker(),
                    mCurrentPage.getAnalyticsID(), gesture, analyticsOrientation());
        }
    }

    private String analyticsOrientation() {
        if (mOrientation == Issue.Orientation.PORTRAIT) {
            return "portrait";
        } else if (mOrientation == Issue.Orientation.LANDSCAPE) {
            return "landscape";
        }
        // An INVALID orientation is reported as "unknown".
        return "unknown";
    }

    /*
     * Appearance
     */

    /**
     * The spread on screen is told that it appeared, and the one before it that it disappeared.
     */
    private void updateAppearedSpread() {
        // A spread counts as on screen only while the adapter is appeared, in the window and has a
        // primary fragment; a view that was never given page views counts as none.
        SpreadView spreadView = (mAppeared && mInWindow && mPrimaryFragment != null) ? (SpreadView) mPrimaryFragment.getView() : null;
        if (spreadView != null && spreadView.getPageViews() == null) {
            spreadView = null;
        }
        // When nothing changed no callback is sent, so this can be called from finishUpdate and
        // from every lifecycle call.
        if (spreadView == mAppearedSpreadView) {
            return;
        }
        // The old spread is told it disappeared before the new one is told it appeared.
        if (mAppearedSpreadView != null) {
            mAppearedSpreadView.didDisappear();
        }
        mAppearedSpreadView = spreadView;
        if (spreadView != null) {
            spreadView.didAppear();
        }
    }

    /**
     * Posted, because the activity names the issue that it reads to the rule engine only after its
     * fragments have started.
     */
    private void updateVisiblePages() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, so an update posted before onStop or onDestroy does
                // nothing.
                if (!mAppeared || mDestroyed) {
                    return;
                }
                SpreadViewModel spread = mCurrentPage.getSpread();
                // Example: a spread whose pages are issue pages 4 and 5 gives [4, 5], in the
                // spread's page order.
                int[] pages = new int[spread.getPageCount()];
                for (int i = 0; i < pages.length; i++) {
                    pages[i] = spread.getPages().get(i).getIndexInIssue();
                }
                mRuleEngine.setVisiblePages(pages);
            }
        });
    }

    public void onOrientationChange(Issue.Orientation orientation) {
        // A repeated or INVALID orientation is ignored, so the rule engine and the fragments keep
        // the last valid one.
        if (orientation == mOrientation || orientation == Issue.Orientation.INVALID) {
            return;
        }
        mOrientation = orientation;
        mRuleEngine.setCurrentOrientation(orientation);
        // Only live fragments are updated; fragments made later take the orientation in
        // instantiateItem.
        for (int i = 0; i < mFragments.size(); i++) {
            SpreadFragment fragment = mFragments.valueAt(i);
            fragment.setOrientation(orientation);
            fragment.setForceOnePageLayout(forcesOnePageLayout(mFragments.keyAt(i)));
        }
    }

    public void onAppear() {
        mAppeared = true;
        if (!mInWindow) {
            mInWindow = true;
            // A page chosen while the pager was away is moved to now.
            if (mSpreadPager.getCurrentItem() != mCurrentPage.getSpread().getIndexInIssue()) {
                mSpreadPager.setCurrentItem(mCurrentPage.getSpread().getIndexInIssue(), false);
            } else if (mPendingGesture != null) {
                // The page was in the spread already shown, so its pending navigation is reported
                // directly.
                navigatedToCurrentPage(mPendingGesture);
            }
        }
        // The rule engine is put back in pages mode each time the pager appears.
        mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        updateVisiblePages();
        updateAppearedSpread();
    }

    public void onStop() {
        // Only the appearance changes; the fragments stay so the pager can come back as it was.
        mAppeared = false;
        updateAppearedSpread();
    }

    public void viewRemovedFromWindow() {
        mInWindow = false;
        updateAppearedSpread();
    }

    public void onDestroy() {
        if (mDestroyed) {
            return;
        }
        // The current spread is told it disappeared before every fragment is released.
        mAppeared = false;
        updateAppearedSpread();
        for (int i = 0; i < mFragments.size(); i++) {
            releaseFragment(mFragments.valueAt(i));
        }
        mFragments.clear();
        mPrimaryFragment = null;
        // Once set, getCount returns 0, posted updates stop and further calls here return at once.
        mDestroyed = true;
        mSpreadPager.removeOnPageChangeListener(this);
    }

    /*
     * Zoom
     */

    @Override
    public void onZoomingBegan(ZoomView zoomView) {
        // The pager doesn't page while a spread is zoomed, and the rule engine is told the view is
        // zoomed; onZoomingEnded undoes both.
        mSpreadPager.setPagingEnabled(false);
        mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES_ZOOMED);
    }

    @Override
    public void onZoomingEnded(ZoomView zoomView) {
        mSpreadPager.setPagingEnabled(true);
        mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
    }
}
