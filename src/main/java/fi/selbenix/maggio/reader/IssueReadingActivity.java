/*
 * Shows one issue: onCreate uses an identifier from the intent to fetch presentation info from the
 * Maggio singleton, locks screen orientation to what the issue supports, inflates a drawer layout
 * with a table-of-contents list, and adds a pages fragment into the content container. Opening the
 * thumbnail grid replaces the pages fragment on the back stack. Tapping a thumbnail or a
 * table-of-contents entry sets the page on the pages fragment and pops the stack. Image caches are
 * cleared on pause, memory trim, configuration change and destroy, and the analytics listener
 * hears of grid navigation, rotation and destroy. If setup fails, an optional toast from the
 * intent is shown and the activity finishes.
 */
package fi.selbenix.maggio.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

/**
 * Activity used to read an issue (a set of pages). Presents pages using {@link PagesFragment}.
 */
public class IssueReadingActivity extends AppCompatActivity implements PagesFragment.GridButtonListener,
                                                                       ThumbnailGridFragment.Listener {
    /*
     * Configuration
     */

    @SuppressWarnings({"CanBeFinal", "WeakerAccess"})
    public static boolean DEBUG_COLOR_VIEWS = false;

    /*
     * Strings
     */

    static final String ERROR_MESSAGE_KEY = "errorMessage";

    /*
     * Fragment tags
     */

    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    /*
     * Models
     */

    private IssueViewModel mIssue;
    /**
     * Key into Maggio's presentation info, read from an intent extra. onDestroy also uses it to
     * delete that info, and it is still null there when onCreate finished early.
     */
    private String mIssuePresentationIdentifier;

    /*
     * Components
     */

    @Nullable
    private RuleEngine mRuleEngine;
    /**
     * Assigned only when checkForCreatingFragment creates and adds a new fragment. onDestroy
     * clears it without removing the fragment.
     */
    @Nullable
    private PagesFragment mPagesFragment;
    /**
     * Created lazily on the first grid request and reused afterwards, with its arguments rewritten
     * on each request.
     */
    @Nullable
    private ThumbnailGridFragment mThumbnailGridFragment;
    @Nullable
    private DrawerLayout mDrawerLayout;
    @Nullable
    private ListView mTocListView;
    @Nullable
    private TocViewManager mTocViewManager;

    /*
     * State
     */

    private Issue.Orientation mOrientation;

    /**
     * Captured in onCreate for the destroy callback; the other callbacks look up the listener
     * again through getAnalyticsListener.
     */
    @Nullable
    private AnalyticsListener mAnalyticsListener;

    /*
     * Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state or an unconfigured Maggio ends the activity. finish() runs before
        // super.onCreate, so the isFinishing check below skips all setup.
        if ((savedInstanceState != null) || !Maggio.isInstanceConfigured()) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            // The same extra key is read again by checkForCreatingFragment, onShowGridToc and
            // getAnalyticsListener.
            mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
            if (mIssuePresentationIdentifier == null) {
                Log.error("Presentation info identifier is null.");
                displayCustomErrorToastAndFinish();
                return;
            }

            boolean configSuccess = false;
            // The do-while(false) lets each failed check break to the single error path after the
            // loop; configSuccess becomes true only once every step has run.
            do {
                final Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance()
                                                                            .getPresentationInfo(mIssuePresentationIdentifier);
                if (presentationInfo == null) {
                    Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
                    break;
                }

                mIssue = presentationInfo.getIssue();

                mRuleEngine = Maggio.getInstance().getRuleEngine();

                mAnalyticsListener = presentationInfo.getAnalyticsListener();
                String productTag = getIntent().getStringExtra("ProductTag");
                // Stores the product tag from the intent on the presentation info, even when the
                // extra is absent and the tag is null.
                presentationInfo.setProductTag(productTag);

                if (mIssue == null) {
                    Log.error("Issue is null");
                    break;
                }

                int requestedOrientation;
                // With portrait and landscape, or with portrait plus a spread layout, orientation
                // is left free. With portrait only it is locked to sensor portrait, and with
                // landscape only to sensor landscape. With neither, setup fails.
                if ((mIssue.supportsPortrait() && mIssue.supportsLandscape()) ||
                    (mIssue.supportsPortrait() && mIssue.usesSpreadLayout())) {
                    // Dynamic orientation
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                } else if (mIssue.supportsPortrait()) {
                    // Portrait lock
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                } else if (mIssue.supportsLandscape()) {
                    // Landscape lock
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                } else {
                    Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
                    break;
                }

                mIssue.getIssue();
                // The lock is requested before the views are built. updateOrientation then records
                // the first orientation without reporting a rotation.
                setRequestedOrientation(requestedOrientation);

                configureView(mIssue);
                updateOrientation();

                configSuccess = true;
            } while (false);

            if (!configSuccess) {
                displayCustomErrorToastAndFinish();
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    private void configureView(final IssueViewModel issue) {
        // The layout must contain both the drawer and the list; otherwise configureView throws
        // IllegalStateException rather than failing quietly.
        setContentView(R.layout.activity_issue_reading);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        mTocListView = (ListView)findViewById(R.id.maggioReaderIssueTocListView);
        if ((mDrawerLayout == null) || (mTocListView == null)) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }

        int tocWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // The resource boolean chooses between a full-width list and a fixed 320 dp width
        // converted to pixels for this display.
        if (!getResources().getBoolean(R.bool.fullWidthTocView)) {
            final int TOC_WIDTH_DP = 320;
            tocWidth = (int)Helpers.convertDpToPixels(this, TOC_WIDTH_DP);
        }

        DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(tocWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // Left gravity makes the list the drawer that slides in from the left edge, which is why
        // the RtlHardcoded lint warning is suppressed.
        layoutParams.gravity = Gravity.LEFT;
        mTocListView.setLayoutParams(layoutParams);

        // Create TocViewManager
        mTocViewManager = new TocViewManager(mTocListView, mDrawerLayout, new TocViewManager.Listener() {
            @Override
            public void onTocItemClicked(final int index) {
                // The listener's index is treated as the page's index within the issue.
                PageViewModel page = issue.getPage(index);
                mPagesFragment.setCurrentPage(page, "tap");

                // Leave the modal view
                getSupportFragmentManager().popBackStackImmediate();
            }
        });

        mTocViewManager.setTocList(issue.getArticlesForToc());

        // Runs only after setContentView, because the fragment needs the content container view to
        // exist.
        checkForCreatingFragment();
    }

    private void displayCustomErrorToastAndFinish() {
        // The message is optional, and the activity finishes whether or not a toast is shown.
        String customErrorMessage = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (customErrorMessage != null) {
            Toast.makeText(this, customErrorMessage, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both fields stay null when setup failed. While visible, the rule engine is told this
        // issue is being read; onDestroy resets it.
        if ((mRuleEngine != null) && (mIssue != null)) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }

        // Runs on every start. The tag lookup inside prevents a second pages fragment from being
        // added.
        checkForCreatingFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cached images are dropped on every pause.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);

        super.onTrimMemory(level);

        // Caches are cleared at every trim level, not only at severe ones.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    protected void onDestroy() {
        // The fragments stay owned by the fragment manager.
        mPagesFragment = null; // Don't destroy it here, only destroy references

        mThumbnailGridFragment = null; // ^ same

        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }

        if (mAnalyticsListener != null) {
            // Uses the listener captured in onCreate and notifies it before the presentation info
            // is deleted below.
            mAnalyticsListener.onIssueReadingActivityDestroy(null);
        }

        if (Maggio.isInstanceConfigured()) {
            // The identifier may be null here when onCreate finished before reading it.
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);

            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            // Resets the reading issue so the rule engine no longer treats this issue as open.
            mRuleEngine.setCurrentlyReadingIssue(null);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        // A configuration change can move the display from an unsupported orientation to a
        // supported one, so the pages fragment may first be created here.
        checkForCreatingFragment();

        Maggio.getInstance().getImageCacheManager().clearAllCaches();
        // Called after the caches are cleared; any actual change of orientation is reported as a
        // rotation.
        updateOrientation();
    }

    private void checkForCreatingFragment() {
        // When the orientation is INVALID, nothing is added; onStart or the next configuration
        // change tries again.
        if (isInSupportedOrientation()) {
            // Reuse the pages fragment if it has already been added
            PagesFragment pagesFragment = (PagesFragment)getSupportFragmentManager()
                .findFragmentByTag(TAG_PAGES_FRAGMENT);
            // A fragment found by its tag is reused as is. Only a newly built one gets the
            // listener and the field assignment below.
            if (pagesFragment == null) {
                // First load, build the fragment
                pagesFragment = PagesFragment.newInstance(
                    getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier")
                );

                // In either portrait or landscape, the fragment is the same
                getSupportFragmentManager().beginTransaction()
                    .add(
                        R.id.maggioReaderIssueContentLayout,
                        pagesFragment,
                        TAG_PAGES_FRAGMENT
                    )
                    .commit();

                mPagesFragment = pagesFragment;
                // The activity registers as the grid button listener only on a newly created
                // fragment.
                mPagesFragment.setGridButtonListener(this);
            }
        }
    }

    /*
     * Grid button listener
     */

    @Override
    public void onShowGridToc(View button) {
        Log.info("Tapped '" + button + "'.");

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.maggioReaderIssueContentLayout);
        // The grid replaces the pages fragment in the same container, so finding it there means it
        // is already showing.
        if (f instanceof ThumbnailGridFragment) {
            // Shouldn't be visible, since we replace the previous list with this one
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        } else {
            if (mThumbnailGridFragment == null) {
                mThumbnailGridFragment = new ThumbnailGridFragment();
            }

            // Falls back to the issue's first page. If there is no issue either, no page index is
            // put in the arguments.
            PageViewModel currentPage = mPagesFragment.getCurrentPage();
            if (currentPage == null) {
                if (mIssue != null) {
                    currentPage = mIssue.getPage(0);
                }
            }

            Bundle args = new Bundle();
            args.putString("MaggioReaderIssuePresentationIdentifier",
                           getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
            // The selection color comes from the intent, with a resource color as the default.
            args.putInt("MaggioSpreadSelectionColor",
                        getIntent().getIntExtra("MaggioSpreadSelectionColor",
                                                ContextCompat.getColor(this,
                                                                       R.color.maggio_default_spread_selection_color
                                                )));
            if (currentPage != null) {
                args.putInt("currentPageIndex", currentPage.getIndexInIssue());
            }
            mThumbnailGridFragment.setArguments(args);

            mThumbnailGridFragment.setListener(this);
            mThumbnailGridFragment.setBookmarksGateway(Maggio.getInstance().getBookmarksGateway());
            // replace plus addToBackStack lets back navigation or popBackStackImmediate restore
            // the pages fragment.
            fm.beginTransaction()
              .replace(
                  R.id.maggioReaderIssueContentLayout,
                  mThumbnailGridFragment,
                  "thumbnails"
              )
              .addToBackStack("Thumbnails")
              .commit();

            // Track
            if (getAnalyticsListener() != null) {
                getAnalyticsListener().onNavigatedToThumbnailGrid(null,
                                                                  "tap",
                                                                  getAnalyticsOrientation());
            }
        }
    }

    @Override
    public void onToggleToc(View button) {
        if (mTocViewManager != null) {
            // Does nothing while the manager does not allow the drawer to open.
            if (!mTocViewManager.canDrawerOpen()) {
                return;
            }

            if (!mTocViewManager.isDrawerOpen()) {
                PageViewModel currentPage = mPagesFragment.getCurrentPage();
                // Opens the drawer at the current page's index, or at 0 when there is no current
                // page.
                mTocViewManager.openDrawer((currentPage != null) ? currentPage.getIndexInIssue() : 0);
            } else {
                mTocViewManager.closeDrawer();
            }
        }
    }

    /*
     * Tracking
     */

    private String getAnalyticsOrientation() {
        String orientation = "unknown";
        // Null or INVALID orientation maps to "unknown".
        if (mOrientation == Issue.Orientation.PORTRAIT) {
            orientation = "portrait";
        } else if (mOrientation == Issue.Orientation.LANDSCAPE) {
            orientation = "landscape";
        }
        return orientation;
    }

    @Nullable
    private AnalyticsListener getAnalyticsListener() {
        // Looks the info up on each call; returns null once the presentation info can no longer be
        // found.
        Maggio.IssuePresentationInfo presentationInfo =
            Maggio.getInstance()
                  .getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        return (presentationInfo != null) ? presentationInfo.getAnalyticsListener() : null;
    }

    private void updateOrientation() {
        // Update the orientation in case it has changed, but report a rotation only if there
        // was a previous orientation; the first update is the initial load.
        Issue.Orientation orientation = orientationForIssue();
        if (mOrientation != orientation) {
            // True only on the first update. For example, null to PORTRAIT is recorded silently,
            // while PORTRAIT to LANDSCAPE reports "landscape" and PORTRAIT to INVALID reports
            // "unknown".
            boolean isSameApparentOrientation = (mOrientation == null);
            mOrientation = orientation;

            if (!isSameApparentOrientation) {
                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onRotated(null, getAnalyticsOrientation());
                }
            }
        }
    }

    /*
     * Orientation helpers
     */

    @Nullable
    private Issue.Orientation orientationForIssue() {
        // Delegates to PagesPagerAdapter using the current display, configuration and issue.
        // Returns null when there is no issue.
        return (mIssue != null) ?
               PagesPagerAdapter.orientationForIssue(getWindowManager().getDefaultDisplay(),
                                                     getResources().getConfiguration(),
                                                     mIssue) :
               null;
    }

    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel page) {
        mPagesFragment.setCurrentPage(page, "tap");
        // Returns to the pages fragment after the page is set.
        getSupportFragmentManager().popBackStackImmediate();
    }

    private boolean isInSupportedOrientation() {
        // A null orientation (no issue) counts as supported, because only INVALID is rejected.
        return (orientationForIssue() != Issue.Orientation.INVALID);
    }
}
