/*
 * Tests IssueReadingActivity under Robolectric, using issues prepared by ReaderTestIssues:
 * SPREAD_ISSUE for paging, zoom, grid, table of contents, rotation, bookmarks and slot ads, and
 * PORTRAIT_ISSUE for the orientation lock. Each intent carries mAnalytics, so every page
 * navigation is logged into mPageViews as "index title gesture orientation", and tests compare the
 * last entry. open builds the activity through setup and runs the main looper until the current
 * spread has its page views. Input is synthesized with fake drags, raw MotionEvents and
 * performClick, and each result is awaited with waitFor.
 */
package fi.selbenix.maggio.reader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's screens with a sample issue processed as the engine does it: pages, zoom, grid,
 * table of contents, rotation and bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReadingActivityTest {
    private static final String SPREAD_ISSUE = "sample-issue-0001";
    private static final String PORTRAIT_ISSUE = "sample-issue-0002";

    /**
     * Zero-based page index, title, gesture and orientation per navigation; the first page shown
     * logs "0 Cover null portrait", with no gesture.
     */
    private final List<String> mPageViews = new ArrayList<>();
    /**
     * Only page navigations are recorded; grid, rotation and destroy events are ignored.
     */
    private final AnalyticsListener mAnalytics = new AnalyticsListener() {
        @Override
        public void onNavigatedToPage(AnalyticsInfo info, int pageIndex, String title, String category, String analyticsID,
                                      String gesture, String orientation) {
            mPageViews.add(pageIndex + " " + title + " " + gesture + " " + orientation);
        }

        @Override
        public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String gesture, String orientation) {
        }

        @Override
        public void onRotated(AnalyticsInfo info, String orientation) {
        }

        @Override
        public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
        }
    };

    /**
     * Kept so tests can pause, stop and destroy the activity, or apply a configuration change to
     * it.
     */
    private ActivityController<IssueReadingActivity> mController;
    private IssueReadingActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ReaderTestIssues.configureMaggio();
    }

    /**
     * Prepares the issue anew for each call; the returned intent carries the presentation
     * identifier extra the activity looks the issue up by.
     */
    private Intent intentFor(String guid) throws Exception {
        return ReaderTestIssues.preparedIssue(guid).intentForReadingActivity(RuntimeEnvironment.getApplication(), mAnalytics);
    }

    /**
     * Reassigns both fields, so a second open in the same test replaces the activity the helpers
     * look at.
     */
    private IssueReadingActivity open(Intent intent) {
        mController = Robolectric.buildActivity(IssueReadingActivity.class, intent).setup();
        mActivity = mController.get();
        waitFor(() -> currentSpread() != null && currentSpread().getPageViews() != null);
        return mActivity;
    }

    /**
     * Advances the looper by 16 ms of its own clock, checks, then sleeps 10 ms of wall time,
     * giving up after 10 s; the timeout is only asserted after a failed check.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The clock moves a frame a round, so animations (the drawer) run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
        }
    }

    /**
     * findViewById returns null when the pager isn't in the activity's views, which currentSpread
     * and the waits allow for.
     */
    private SpreadPager pager() {
        return (SpreadPager) mActivity.findViewById(R.id.maggioReaderSpreadsPager);
    }

    /**
     * Returns the pager child whose spread index equals the current item, or null if that spread
     * isn't laid out yet.
     */
    private SpreadView currentSpread() {
        SpreadPager pager = pager();
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            SpreadView view = (SpreadView) pager.getChildAt(i);
            if (view.getSpread() != null && view.getSpread().getIndexInIssue() == pager.getCurrentItem()) {
                return view;
            }
        }
        return null;
    }

    /**
     * A page view has a drawable once its rendered image has arrived.
     */
    private static boolean showsImage(PageView pageView) {
        return pageView != null && pageView.getDrawable() != null;
    }

    private void swipeToNext() {
        SpreadPager pager = pager();
        pager.beginFakeDrag();
        // Dragging left by 60% of the width moves one spread forward; the wait expects item 1, so
        // this only fits starting from the first spread.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        waitFor(() -> pager.getCurrentItem() == 1);
    }

    private void tap(View view, float x, float y, long downTime) {
        // Down and up at the same point 50 ms apart, both stamped with the same down time, sent
        // straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f, now);
        // The second tap starts 150 ms after the first, inside Android's double-tap timeout;
        // idling afterwards runs the zoom the gesture posted.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f, now + 150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridView openGrid() {
        mActivity.findViewById(R.id.show_thumbnail_grid_button).performClick();
        waitFor(() -> mActivity.findViewById(R.id.thumbnail_grid_view) != null
                && ((GridView) mActivity.findViewById(R.id.thumbnail_grid_view)).getChildCount() > 0);
        return (GridView) mActivity.findViewById(R.id.thumbnail_grid_view);
    }

    /**
     * Returns null if the grid hasn't created a cell for that spread among its current children.
     */
    private SpreadView gridCell(GridView grid, int spreadIndex) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            SpreadView cell = (SpreadView) grid.getChildAt(i);
            if (cell.getSpread().getIndexInIssue() == spreadIndex) {
                return cell;
            }
        }
        return null;
    }

    @Test
    public void showsTheFirstSpreadAndSwipesToTheNext() throws Exception {
        open(intentFor(SPREAD_ISSUE));

        // The cover stands alone; its page image is rendered from the issue's files.
        waitFor(() -> showsImage(currentSpread().getRightPageView()));
        assertEquals(0, pager().getCurrentItem());
        assertEquals(Collections.singletonList("0 Cover null portrait"), mPageViews);

        swipeToNext();
        assertEquals("1 Story leftswipe portrait", mPageViews.get(mPageViews.size() - 1));
        SpreadView spread = currentSpread();
        waitFor(() -> showsImage(spread.getLeftPageView()) && showsImage(spread.getRightPageView()));
    }

    @Test
    public void remembersTheLastPageRead() throws Exception {
        open(intentFor(SPREAD_ISSUE));
        swipeToNext();
        // Destroying the activity saves the spread read last; the next open starts there, with the
        // page index stored under "lastPageIndex." plus the GUID.
        mController.pause().stop().destroy();

        open(intentFor(SPREAD_ISSUE));
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("lastPageIndex." + SPREAD_ISSUE, -1));
    }

    @Test
    public void doubleTapZoomsAndASecondOneResets() throws Exception {
        open(intentFor(SPREAD_ISSUE));
        SpreadView spread = currentSpread();
        PageView cover = spread.getRightPageView();
        waitFor(() -> showsImage(cover));
        // The size the page asks for before zooming, kept to check that the reset returns to it
        // exactly.
        int unzoomedWidth = cover.getImageSize().width;

        doubleTap(spread);
        assertTrue(spread.isZoomed());
        assertTrue(spread.getCurrentScale() > 1f);
        // While zoomed the page is asked at its largest size and the pager doesn't swipe.
        assertTrue(cover.getImageSize().width > unzoomedWidth);
        // While zoomed, the pager doesn't intercept a down event, so drags pan the page instead of
        // swiping.
        assertFalse(pager().onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        doubleTap(spread);
        assertFalse(spread.isZoomed());
        // The second double tap resets the scale to exactly 1 and the requested size to its
        // unzoomed width.
        assertEquals(1f, spread.getCurrentScale(), 0f);
        assertEquals(unzoomedWidth, cover.getImageSize().width);
    }

    @Test
    public void gridThumbnailJumpsToItsPage() throws Exception {
        open(intentFor(SPREAD_ISSUE));
        GridView grid = openGrid();
        SpreadView cell = gridCell(grid, 2);
        // The cell's thumbnail is awaited first, so the click lands on a rendered page view.
        waitFor(() -> showsImage(cell.getRightPageView()));

        cell.getRightPageView().performClick();
        waitFor(() -> pager() != null && pager().getCurrentItem() == 2 && currentSpread() != null);
        // Spread 2 starts at page index 3: the cover is index 0 alone, and spread 1 holds indexes
        // 1 and 2.
        assertEquals("3 Long read tap portrait", mPageViews.get(mPageViews.size() - 1));
    }

    @Test
    public void tableOfContentsOpensAnArticlesFirstPage() throws Exception {
        open(intentFor(SPREAD_ISSUE));
        openGrid();
        mActivity.findViewById(R.id.thumbnail_grid_toc_button).performClick();
        DrawerLayout drawer = (DrawerLayout) mActivity.findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        ListView toc = (ListView) mActivity.findViewById(R.id.maggioReaderIssueTocListView);
        // The drawer slides in as frames are drawn.
        Canvas frame = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            mActivity.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(toc) && toc.getChildCount() == 3;
        });

        // Opened on the cover, the cover's entry is the one selected.
        assertEquals(0, toc.getSelectedItemPosition());
        TextView title = (TextView) toc.getChildAt(2).findViewById(R.id.maggioTocEntryTitleLabel);
        TextView pageNumber = (TextView) toc.getChildAt(2).findViewById(R.id.maggioTocEntryPageNumberLabel);
        assertEquals("Long read", title.getText().toString());
        // The table of contents shows one-based page numbers: "4" is page index 3, which opens
        // spread 2.
        assertEquals("4", pageNumber.getText().toString());

        toc.performItemClick(toc.getChildAt(2), 2, 2);
        waitFor(() -> pager() != null && pager().getCurrentItem() == 2 && currentSpread() != null);
        assertEquals("3 Long read tap portrait", mPageViews.get(mPageViews.size() - 1));
    }

    @Test
    public void landscapeShowsTwoPageSpreads() throws Exception {
        // Starts on spread 1, a two-page spread, so after rotating there are both a left and a
        // right page to check.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lastPageIndex." + SPREAD_ISSUE, 1).commit();
        open(intentFor(SPREAD_ISSUE));
        // This issue has landscape pages, so the orientation isn't locked, unlike
        // PORTRAIT_ISSUE's.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        // Fetched after the configuration change, since rotating rebuilds the activity's spread
        // views.
        SpreadView spread = currentSpread();
        waitFor(() -> showsImage(spread.getLeftPageView()) && showsImage(spread.getRightPageView()));

        PageView left = spread.getLeftPageView();
        PageView right = spread.getRightPageView();
        assertEquals(Issue.Orientation.LANDSCAPE, left.getPageOrientation());
        assertEquals(Issue.Orientation.LANDSCAPE, right.getSpreadOrientation());
        // The left page ends at or before the right page's start, so the two sit side by side.
        assertTrue(left.getRight() <= right.getLeft());
        assertTrue(spread.getWidth() > spread.getHeight());
    }

    @Test
    public void bookmarksASpreadInTheGrid() throws Exception {
        final List<String> bookmarks = new ArrayList<>();
        // Each added bookmark is stored as two entries, "pageNumber issueUuid" and then the title;
        // the callback runs at once, and removal always reports false.
        Maggio.getInstance().setBookmarksGateway(new BookmarksGateway() {
            @Override
            public boolean isPageBookmarked(int pageNumber, String issueUuid) {
                return bookmarks.contains(pageNumber + " " + issueUuid);
            }

            @Override
            public void addBookmark(int pageNumber, String title, String issueUuid, BookmarksGatewayCallback callback) {
                bookmarks.add(pageNumber + " " + issueUuid);
                bookmarks.add(title);
                callback.onRequestFinished(true);
            }

            @Override
            public void removeBookmark(int pageNumber, String issueUuid, BookmarksGatewayCallback callback) {
                callback.onRequestFinished(false);
            }
        });
        open(intentFor(SPREAD_ISSUE));
        GridView grid = openGrid();

        View button = gridCell(grid, 0).findViewById(R.id.bookmarkButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(2, bookmarks.size());
        // Bookmarks use one-based page numbers, so the cover spread at index 0 is page 1.
        assertEquals("1 " + SPREAD_ISSUE, bookmarks.get(0));
        assertEquals("Sample Magazine, page 1", bookmarks.get(1));
        // The button is checked after the callback has already run inside the click.
        assertTrue(button.isEnabled());
    }

    @Test
    public void anIssueWithOnlyPortraitPagesLocksTheOrientation() throws Exception {
        open(intentFor(PORTRAIT_ISSUE));
        // With only portrait pages, the activity asks for sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, mActivity.getRequestedOrientation());
    }

    @Test
    public void slotAdSpreadsAreLeftOutOfTheGrid() throws Exception {
        Intent intent = intentFor(SPREAD_ISSUE);
        // Adding a slot ad at 3 to the prepared view model before opening puts one slot-ad spread
        // into the issue, so the grid must show one spread fewer than spreadCount, and none of its
        // items may be a slot-ad spread.
        IssueViewModel issue = Maggio.getInstance()
                .getPresentationInfo(intent.getStringExtra("MaggioReaderIssuePresentationIdentifier")).getIssue();
        issue.addSlotInfos(Collections.singletonList(new SlotAdInfo(3, null)));
        open(intent);

        GridView grid = openGrid();
        assertEquals(issue.spreadCount() - 1, grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertFalse(((fi.selbenix.maggio.reader.model.view.SpreadViewModel) grid.getAdapter().getItem(i)).isSlotAdSpread());
        }
    }
}
