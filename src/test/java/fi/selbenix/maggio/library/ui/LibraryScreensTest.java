/*
 * Drives the library's screens under Robolectric as a user would, from the launch activity into
 * LibraryActivity's tab pager. The tests check issue lists and covers, downloads and the reader
 * start, the products header, the springboard, settings, the config alert, tab changes from a new
 * config, and the launch screen's retry. openLibrary sets mApp, mLibrary and mPager, which the
 * page helpers read, so it must run first; the service-down test sets only mApp.
 * FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the item id.
 * The helpers look fragments up by that tag and poll until both the fragment and the wanted view
 * exist, because the pager creates pages lazily.
 */
package fi.selbenix.maggio.library.ui;

import static fi.selbenix.maggio.library.ui.UiTestSupport.application;
import static fi.selbenix.maggio.library.ui.UiTestSupport.launch;
import static fi.selbenix.maggio.library.ui.UiTestSupport.next;
import static fi.selbenix.maggio.library.ui.UiTestSupport.settle;
import static fi.selbenix.maggio.library.ui.UiTestSupport.tabs;
import static fi.selbenix.maggio.library.ui.UiTestSupport.texts;
import static fi.selbenix.maggio.library.ui.UiTestSupport.titles;
import static fi.selbenix.maggio.library.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.news.NewsFragment;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.ui.view.LatestIssueView;
import fi.selbenix.maggio.library.ui.view.LatestIssuesView;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.StorageOption;
import fi.selbenix.stubs.DistributionService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The library's screens, driven from the launcher activity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /**
     * The issue that can be read without signing in, and the one that needs its product.
     */
    private static final String FREE = "Sample Magazine 3/2019";
    private static final String PAID = "Sample Weekly 14/2019";
    /**
     * Pager positions in the served tab order checked by the first test: Latest 0, All issues 1,
     * Start 3, My library 6, Settings 7.
     */
    private static final int LATEST = 0;
    private static final int PRODUCTS = 1;
    private static final int SPRINGBOARD = 3;
    private static final int MY_LIBRARY = 6;
    private static final int SETTINGS = 7;

    /**
     * Set by openLibrary; null until then.
     */
    private Application mApp;
    private LibraryActivity mLibrary;
    private ViewPager mPager;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so later tests start without leftover
        // activities.
        UiTestSupport.finish();
    }

    private void openLibrary() throws Exception {
        mApp = application();
        Activity launch = launch(mApp);
        // next returns the activity the launch screen started, and the launch screen must have
        // finished by then.
        mLibrary = (LibraryActivity) next(launch);
        assertTrue(launch.isFinishing());
        mPager = tabs(mLibrary);
        // once the start's issues sync has stored the issues, the user leaves and comes back, so
        // that every page loads them (as the pages do on each resume)
        waitUntil("issues stored", () -> LibraryContract.RemoteIssues.isAuthorized(mApp.getContentResolver(), uri("sample-issue-0001")));
        UiTestSupport.controller(mLibrary).pause().resume();
    }

    private void signIn(String user, String password) {
        // Only stores the encoded basic authorization in the user profile; the test that uses it
        // afterwards waits for a sync to pick it up.
        UserProfile.newInstance(application()).setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(user, password));
    }

    /** Shows the page and returns its fragment's view once the fragment is there. */
    private View page(int position) throws Exception {
        // false switches without smooth scrolling, so the page becomes current at once.
        mPager.setCurrentItem(position, false);
        // The tag FragmentPagerAdapter gives the fragment at this position; it depends on the
        // adapter's item id, not only on the position.
        final String tag = "android:switcher:" + mPager.getId() + ":" + ((android.support.v4.app.FragmentPagerAdapter) mPager.getAdapter()).getItemId(position);
        // A one-element array lets the anonymous Callable hand back the fragment it found.
        final Fragment[] fragment = new Fragment[1];
        waitUntil("page " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                fragment[0] = mLibrary.getSupportFragmentManager().findFragmentByTag(tag);
                return fragment[0] != null && fragment[0].getView() != null;
            }
        });
        // Gives the new page time to lay out before its view is returned.
        settle(300);
        return fragment[0].getView();
    }

    /** The current view of the page's fragment (the pager may have replaced the fragment). */
    private View current(int position) {
        // Looked up again on each call, because the pager may have dropped or recreated the
        // fragment since page ran; null when it is absent.
        Fragment fragment = mLibrary.getSupportFragmentManager().findFragmentByTag("android:switcher:" + mPager.getId() + ":"
                + ((android.support.v4.app.FragmentPagerAdapter) mPager.getAdapter()).getItemId(position));
        return fragment == null ? null : fragment.getView();
    }

    /** Shows the page and waits until its view with this id is ready; returns that view. */
    @SuppressWarnings("unchecked")
    private <T extends View> T shown(final int position, final int id, final Predicate<T> ready) throws Exception {
        page(position);
        final Object[] found = new Object[1];
        waitUntil("page " + position + " ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View page = current(position);
                // Searches the current view on each poll rather than the view page returned, which
                // may belong to a replaced fragment.
                found[0] = page == null ? null : page.findViewById(id);
                // The cast is unchecked: the id must name a view of type T, or the predicate
                // throws ClassCastException.
                return found[0] != null && ready.test((T) found[0]);
            }
        });
        return (T) found[0];
    }

    private Fragment fragment(int position) throws Exception {
        page(position);
        // page has already waited for this fragment, so the lookup finds it.
        return mLibrary.getSupportFragmentManager().findFragmentByTag("android:switcher:" + mPager.getId() + ":" + ((android.support.v4.app.FragmentPagerAdapter) mPager.getAdapter()).getItemId(position));
    }

    /** Taps the grid cell at the position, as a finger does. */
    private static void tapCell(RecyclerView grid, int position) {
        // Fails the test if the layout manager has not laid out a cell at this adapter position.
        View child = grid.getLayoutManager().findViewByPosition(position);
        assertNotNull("no cell at " + position, child);
        // The centre of the cell in the grid's coordinates, where the touch lands.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap; idling the main looper then
        // runs the click work they posted.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View cellNamed(ViewGroup parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            TextView title = child.findViewById(R.id.m_name);
            // Children without an m_name view are skipped rather than failing the search.
            if (title != null && name.equals(title.getText().toString())) {
                return child;
            }
        }
        // The error lists the texts shown, to show what was there instead.
        throw new AssertionError("no cell named " + name + " in " + texts(parent));
    }

    /**
     * Depth-first search that returns the first button with exactly this text, or null.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> buttons(LatestIssueView header) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < header.getChildCount(); i++) {
            // Only direct children count, so buttons nested deeper in the header are not listed.
            if (header.getChildAt(i) instanceof Button) {
                titles.add(((Button) header.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    private LatestIssueView header() throws Exception {
        RecyclerView grid = shown(PRODUCTS, R.id.m_recycler_grid, (RecyclerView g) -> g.getChildCount() > 0);
        // The products grid shows the newest-issue header as its first child.
        return (LatestIssueView) grid.getChildAt(0);
    }

    private Intent waitForStartedActivity(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil("an activity started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each poll sees only
                // activities not yet taken.
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private static Uri uri(String guid) {
        return LibraryContract.RemoteIssues.buildRemoteIssueUri(guid);
    }

    @Test
    public void theLaunchScreenOpensTheLibraryWithTheConfiguredTabs() throws Exception {
        openLibrary();

        assertEquals(Arrays.asList("Latest", "All issues", "News", "Start", "About", "Bookmarks", "My library", "Settings"), titles(mPager));
        Class<?>[] kinds = {LatestIssuesFragment.class, ProductsFragment.class, NewsFragment.class, SpringboardFragment.class,
                WebFragment.class, BookmarksFragment.class, DownloadedIssuesFragment.class, SettingsPageFragment.class};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], fragment(i).getClass());
        }
    }

    @Test
    public void theLatestTabShowsTheMainAndSecondaryIssuesWithTheirCovers() throws Exception {
        openLibrary();
        LatestIssuesView main = shown(LATEST, R.id.main_issues_view, (LatestIssuesView v) -> v.getChildCount() > 0);
        LatestIssuesView secondary = shown(LATEST, R.id.secondary_issues_view, (LatestIssuesView v) -> v.getChildCount() > 0);
        assertEquals(Arrays.asList(FREE), texts(main));
        assertEquals(Arrays.asList(PAID), texts(secondary));
        final android.widget.ImageView cover = cellNamed(main, FREE).findViewById(R.id.m_image);
        assertTrue(cover.getWidth() > 0 && cover.getHeight() > 0);
        // the served cover (its first page, 600x800) replaces the 48x48 loading placeholder
        waitUntil("cover shown", () -> cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 600
                && ((android.graphics.drawable.BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 800);
    }

    @Test
    public void tappingAReadableIssueDownloadsItWithProgressAndOpensTheReader() throws Exception {
        openLibrary();
        LatestIssuesView main = shown(LATEST, R.id.main_issues_view, (LatestIssuesView v) -> v.getChildCount() > 0);
        final View cell = cellNamed(main, FREE);

        cell.performClick();
        // The click starts the download at once, before any looper work runs.
        assertTrue(IssueDownloader.INSTANCE.isIssueDownloading(uri("sample-issue-0001")));

        final boolean[] progressShown = new boolean[1];
        final Intent[] reader = new Intent[1];
        waitUntil("the reader", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The |= keeps the flag true once either progress view has been seen, even if the
                // download finishes before the reader starts.
                progressShown[0] |= cell.findViewById(R.id.m_progress).getVisibility() == View.VISIBLE
                        || cell.findViewById(R.id.m_issue_loading_progress).getVisibility() == View.VISIBLE;
                reader[0] = shadowOf(mLibrary).getNextStartedActivity();
                return reader[0] != null;
            }
        });
        assertTrue(progressShown[0]);
        assertEquals("fi.selbenix.maggio.reader.IssueReadingActivity", reader[0].getComponent().getClassName());
        assertEquals("magazine", reader[0].getStringExtra("ProductTag"));
        waitUntil("progress hidden", () -> cell.findViewById(R.id.m_issue_loading_progress).getVisibility() != View.VISIBLE);

        // my library lists it; delete mode selects it and deletes it
        final RecyclerView grid = shown(MY_LIBRARY, R.id.m_grid, (RecyclerView g) -> g.getAdapter().getItemCount() == 1 && g.getChildCount() == 1);
        View myLibrary = current(MY_LIBRARY);
        assertEquals(Arrays.asList(FREE), texts(grid));
        myLibrary.findViewById(R.id.m_toolbar_delete_items_button).performClick();
        assertEquals(View.VISIBLE, myLibrary.findViewById(R.id.m_toolbar_delete_items_edit_active).getVisibility());
        Button delete = myLibrary.findViewById(R.id.m_toolbar_delete_items_delete_button);
        assertFalse(delete.isEnabled());
        // In delete mode a tap selects the cell, showing its overlay and enabling the delete
        // button.
        tapCell(grid, 0);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.m_selected_issue_overlay).getVisibility());
        assertTrue(delete.isEnabled());
        delete.performClick();
        waitUntil("my library empty", () -> grid.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, myLibrary.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void tappingAnIssueWhileItDownloadsCancelsTheDownload() throws Exception {
        openLibrary();
        LatestIssuesView main = shown(LATEST, R.id.main_issues_view, (LatestIssuesView v) -> v.getChildCount() > 0);
        View cell = cellNamed(main, FREE);

        cell.performClick();
        assertTrue(IssueDownloader.INSTANCE.isIssueDownloading(uri("sample-issue-0001")));
        // A second click on a downloading issue cancels it rather than starting another download.
        cell.performClick();

        assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(uri("sample-issue-0001")));
        // After two seconds with no started activity, the cancelled download has not opened the
        // reader.
        settle(2000);
        assertNull(shadowOf(mLibrary).getNextStartedActivity());
    }

    @Test
    public void theProductsHeaderOffersWhatTheUserMayDoWithTheNewestIssue() throws Exception {
        // signed out: the paid issue offers sign-in and purchase
        openLibrary();
        final LatestIssueView header = header();
        waitUntil("header buttons", () -> !buttons(header).isEmpty());
        assertEquals(Arrays.asList("Sign in", "Purchase options"), buttons(header));
        assertTrue(texts(header).contains(PAID));

        // a reader with the product signs in (the sign-in screen syncs the issues), and back on
        // the library the issue may be downloaded
        signIn("reader@example.com", "reader-pass");
        // Each poll checks authorization first; on the first failed check startSync launches one
        // issues sync. It always returns false, so the wait keeps polling until the keys are
        // stored.
        waitUntil("keys", () -> LibraryContract.RemoteIssues.isAuthorized(mApp.getContentResolver(), uri("sample-issue-0002"))
                || startSync());
        // Pausing and resuming makes the products page load again with the new authorization.
        UiTestSupport.controller(mLibrary).pause().resume();
        waitUntil("download button", () -> buttons((LatestIssueView) ((RecyclerView) current(PRODUCTS).findViewById(R.id.m_recycler_grid)).getChildAt(0))
                .equals(Arrays.asList("Download")));
    }

    /**
     * Set by the first startSync call, so later polls do not start more syncs.
     */
    private boolean mSyncStarted;

    private boolean startSync() {
        if (!mSyncStarted) {
            mSyncStarted = true;
            LibrarySyncHolder.INSTANCE.librarySync().syncIssues(true, null);
        }
        return false;
    }

    @Test
    public void aSignedInUserWithoutTheProductSeesWhyAndWhatHeMayDo() throws Exception {
        // Signed in before opening, so the first sync already runs as a user without the product.
        signIn("other@example.com", "other-pass");
        openLibrary();
        final LatestIssueView header = header();
        // the product access message of the service, with its action, before the purchase options
        waitUntil("no-access text", () -> texts(header).contains("Sign in or subscribe to read Sample Weekly"));
        assertEquals(Arrays.asList("Subscribe", "Purchase options"), buttons(header));
    }

    @Test
    public void theSpringboardJumpsToItsTab() throws Exception {
        openLibrary();
        RecyclerView grid = shown(SPRINGBOARD, R.id.m_springboard_grid, (RecyclerView g) -> g.getChildCount() > 0);

        // The first springboard cell points at the All issues tab.
        tapCell(grid, 0);

        assertEquals(PRODUCTS, mPager.getCurrentItem());
    }

    @Test
    public void settingsStoreTheZoomLevelAskBeforeMovingTheDataAndOpenLegalNoticesAndExtraLinks() throws Exception {
        openLibrary();
        // an SD card, so that the storage choice shows
        File sd = mApp.getExternalFilesDirs(null)[0];
        // A removable, non-emulated external directory counts as an SD card, which makes the
        // storage choice visible.
        ShadowEnvironment.setExternalStorageRemovable(sd, true);
        ShadowEnvironment.setExternalStorageEmulated(sd, false);
        View settings = shown(SETTINGS, R.id.settings_card_container, (View v) -> true);

        button(settings, "Large").performClick();
        // The Large option stores a zoom factor of 1.5, compared with no tolerance.
        assertEquals(1.5f, UserProfile.newInstance(mApp).getZoomFactor(), 0f);

        View storage = settings.findViewById(R.id.data_storage_selection);
        assertEquals(View.VISIBLE, storage.getVisibility());
        button(storage, "SD card").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Change data storage?"));
        // Cancelling the confirmation leaves the data in internal storage.
        button(dialog.getWindow().getDecorView(), "Cancel").performClick();
        assertEquals(StorageOption.INTERNAL, UserProfile.newInstance(mApp).storageLocation());

        // Tapping the version text opens the legal notices, which include the Apache License text.
        settings.findViewById(R.id.app_version_text_view).performClick();
        Intent legal = waitForStartedActivity(mLibrary);
        // The intent is started separately, so the legal screen's content can be checked.
        Activity legalScreen = UiTestSupport.start(legal);
        assertTrue(((TextView) legalScreen.findViewById(R.id.legalInformationTextView)).getText().toString().contains("Apache License"));

        button(settings, "About this app").performClick();
        Intent link = waitForStartedActivity(mLibrary);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link opens in an outside viewer through ACTION_VIEW; only the path end is checked,
        // so the host may vary.
        assertTrue(link.getDataString().endsWith("/news/daily/timetable.html"));
    }

    @Test
    public void theAppConfigAlertShowsOnceWhenItsNagTypeSaysSo() throws Exception {
        openLibrary();
        // Opening the library has already shown the alert from the app config.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        assertTrue(texts(alert.getWindow().getDecorView()).contains("Welcome to the sample library"));
        // The number of dialogs shown so far; after a pause and resume it must not grow, so the
        // alert is shown only once.
        int shown = ShadowDialog.getShownDialogs().size();

        alert.dismiss();
        UiTestSupport.controller(mLibrary).pause().resume();
        settle(500);

        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theTabsFollowAChangedConfig() throws Exception {
        openLibrary();
        // Waits for the app to store the config it received, which is read back below.
        settle(3000);
        String stored = PreferenceManager.getDefaultSharedPreferences(mApp).getString(UserProfile.KEY_APP_CONFIG, null);
        JSONObject config = new JSONObject(stored);
        JSONArray tabs = config.getJSONArray("tabs_configuration");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < tabs.length(); i++) {
            String id = tabs.getJSONObject(i).getString("identifier");
            // Dropping the news and web tabs leaves six of the eight, the titles expected after
            // the update.
            if (!id.equals("news") && !id.equals("web")) {
                kept.put(tabs.getJSONObject(i));
            }
        }
        // the latest tab's main and secondary products trade places
        JSONObject latest = kept.getJSONObject(LATEST);
        JSONArray main = latest.getJSONArray("main_product_tags");
        // main was read before the first put, so the two arrays really trade places instead of
        // both ending up as the secondary list.
        latest.put("main_product_tags", latest.getJSONArray("secondary_product_tags")).put("secondary_product_tags", main);
        config.put("tabs_configuration", kept);

        AppConfigUpdate.INSTANCE.setAppConfig(config.toString(), "changed");

        final List<String> expected = Arrays.asList("Latest", "All issues", "Start", "Bookmarks", "My library", "Settings");
        waitUntil("the new tabs", () -> expected.equals(titles(mPager)));
        // After the swap the latest tab's main view shows the paid issue instead of the free one.
        shown(LATEST, R.id.main_issues_view, (LatestIssuesView v) -> texts(v).equals(Arrays.asList(PAID)));
    }

    @Test
    public void withTheServiceDownTheLaunchScreenShowsTheConnectionErrorAndTriesAgain() throws Exception {
        mApp = application();
        // The finally block brings the service back even when an assertion fails, so the retry
        // below and later tests reach it.
        DistributionService.setDown(true);
        final Activity launch;
        try {
            launch = launch(mApp);
            final TextView error = launch.findViewById(R.id.launch_activity_connection_error);
            waitUntil("connection error", () -> error.getText().length() > 0);
            assertEquals(mApp.getString(R.string.ui_error_connection_error), error.getText().toString());
            // While the service is down, the launch screen neither starts the library nor
            // finishes.
            assertNull(shadowOf(launch).getNextStartedActivity());
            assertFalse(launch.isFinishing());
        } finally {
            DistributionService.setDown(false);
        }
        // it keeps trying: once the service answers, the library opens
        assertEquals(LibraryActivity.class.getName(), waitForStartedActivity(launch).getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }
}
