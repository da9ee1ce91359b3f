/*
 * Exercises bookmarks end to end. A page bookmarked in IssueReadingActivity is sent to the
 * bookmarks service named in the app config, the library's bookmarks tab lists it, tapping it
 * reopens the issue at the saved page, and delete mode removes it from both the server and the
 * tab. served() reads the service back directly over HTTP with the reader's Basic authorization. A
 * second test issues a list request before a save has finished, and a third checks the empty tab
 * when no one is signed in.
 */
package fi.selbenix.maggio.library.bookmarks;

import static fi.selbenix.maggio.library.LibraryTestSupport.application;
import static fi.selbenix.maggio.library.LibraryTestSupport.syncAll;
import static fi.selbenix.maggio.library.LibraryTestSupport.waitUntil;
import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.openTab;
import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.pageOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.ui.BookmarksFragment;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.maggio.reader.IssueReadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/** Bookmarks made in the reader's page grid, kept by the stand-in bookmarks service, listed in their tab. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /** A weekly issue: readable by the signed-in reader, and shown in the tab with the weekly products. */
    private static final String ISSUE = "sample-issue-0002";
    /**
     * The Basic authorization value, used both to sign in the profile and to read the service
     * directly.
     */
    private static final String READER = NetworkUtils.encodeBasicAuthorization("reader@example.com", "reader-pass");

    @Before
    public void syncLibrary() throws Exception {
        syncAll(application());
    }

    /** What the stand-in keeps for the signed-in reader. */
    private static String served() throws Exception {
        // The service URL comes from the synced app config, so served() works only after a sync.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                UserProfile.newInstance(RuntimeEnvironment.getApplication()).getAppConfig().bookmarksConfiguration.getUrl())
                .openConnection();
        connection.setRequestProperty("Authorization", READER);
        // The whole body is read into one string, so callers can search it for the issue guid.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static View bookmarksPage(LibraryActivity activity) {
        return pageOf(activity, BookmarksFragment.class);
    }

    @Test
    public void pageBookmarkedInTheReaderIsListedOpensAndIsDeleted() throws Exception {
        UserProfile.newInstance(RuntimeEnvironment.getApplication()).setBasicAuthorization(READER);
        // A second sync with the stored authorization gives the weekly issue its key, which the
        // download needs.
        syncAll(application());
        LibraryActivity library = openTab("Latest").get();

        Uri issue = LibraryContract.RemoteIssues.buildRemoteIssueUri(ISSUE);
        Intent[] reading = new Intent[1];
        // Stores the reading intent, whose arrival means the issue is downloaded and ready.
        IssueDownloader.DownloadCallbacks callbacks = (uri, intent) -> reading[0] = intent;
        IssueDownloader.INSTANCE.download(issue, callbacks);
        waitUntil("the issue", () -> reading[0] != null);
        IssueReadingActivity reader = Robolectric.buildActivity(IssueReadingActivity.class, reading[0]).setup().get();
        // Opens the page grid, then idles the looper so that the bookmark button is in place
        // before it is read.
        reader.onShowGridToc(new View(reader));
        shadowOf(Looper.getMainLooper()).idle();
        View bookmark = reader.findViewById(fi.selbenix.maggio.R.id.bookmarkButton);
        assertEquals(View.VISIBLE, bookmark.getVisibility());
        bookmark.performClick();
        // The save is asynchronous, so the server is polled until the issue guid appears in its
        // list.
        waitUntil("the bookmark on the server", () -> served().contains(ISSUE));

        // The first stored bookmark; its page_number and description are compared with the tab and
        // the saved page below.
        JsonObject saved = new JsonParser().parse(served()).getAsJsonObject().getAsJsonArray("bookmarks")
                .get(0).getAsJsonObject();
        int page = saved.get("page_number").getAsInt();

        // Opens the bookmarks tab, which yields a new controller and activity.
        ActivityController<LibraryActivity> controller = openTab(library.getString(R.string.ui_tab_title_bookmarks));
        library = controller.get();
        View tab = bookmarksPage(library);
        RecyclerView grid = tab.findViewById(R.id.m_grid);
        // The adapter is filled asynchronously; exactly one item is expected.
        waitUntil("the bookmark in the tab", () -> grid.getAdapter().getItemCount() == 1);
        // The grid is measured and laid out at 320×480 by hand, so that child 0 exists and has
        // bounds for the tap.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 480);
        TextView name = grid.getChildAt(0).findViewById(R.id.m_name);
        assertEquals(saved.get("description").getAsString(), name.getText().toString());
        assertEquals(View.GONE, tab.findViewById(android.R.id.empty).getVisibility());

        // the library is left and comes back: its loaders deliver the cursors they hold again
        controller.pause().stop().restart().start().resume();
        // The tap comes after the restart, so it reaches the grid that was filled again from the
        // held cursors.
        tap(grid);
        LibraryActivity shown = library;
        // Each poll advances the looper by 100 ms so queued work can start the reader.
        waitUntil("the issue to open", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(shown).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(IssueReadingActivity.class.getName());
        });
        // The reader stores a zero-based page index, so a stored page_number of 3 leaves 2 here.
        assertEquals(page - 1, PreferenceManager.getDefaultSharedPreferences(library).getInt("lastPageIndex." + ISSUE, -1));

        // Enters delete mode; the tap then selects the cell and the delete button confirms.
        tab.findViewById(R.id.m_toolbar_delete_items_button).performClick();
        tap(grid);
        tab.findViewById(R.id.m_toolbar_delete_items_delete_button).performClick();
        // The bookmark must leave the server first, and then the tab falls back to its empty view.
        waitUntil("the bookmark to go", () -> !served().contains(ISSUE));
        waitUntil("the empty tab", () -> tab.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aListAskedForWhileABookmarkIsSavedArrivesWithIt() throws Exception {
        UserProfile.newInstance(RuntimeEnvironment.getApplication()).setBasicAuthorization(READER);
        syncAll(application());
        openTab("Latest");
        BookmarksProvider provider = BookmarksProviderHolder.INSTANCE.bookmarksProvider();
        List<List<Bookmark>> listed = new ArrayList<>();

        // the reader saves a page, and the bookmarks tab asks for the list before the save ends
        provider.addBookmark(3, "Page 3", ISSUE, succeeded -> { });
        // The list is asked for while the save may still be running.
        provider.load(bookmarks -> {
            listed.add(bookmarks);
            return Unit.INSTANCE;
        });
        // Only the latest list is checked, so an earlier list that lacks page 3 does not end the
        // wait.
        waitUntil("the list with the saved page", () -> !listed.isEmpty()
                && listed.get(listed.size() - 1).contains(new Bookmark("", ISSUE, 3, null)));
    }

    /** Taps the first cell of the grid, once an earlier tap can no longer make it a double tap. */
    private static void tap(RecyclerView grid) {
        // Advances the clock by the double-tap timeout, so this tap cannot pair with an earlier
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        View cell = grid.getChildAt(0);
        // Taps the centre of the first cell in grid coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, which the grid treats as a single tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutSignInTheTabShowsItsEmptyMessage() throws Exception {
        // No authorization is set in this test, so the tab has nothing to list.
        LibraryActivity library = openTab(RuntimeEnvironment.getApplication().getString(R.string.ui_tab_title_bookmarks)).get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = (TextView) bookmarksPage(library).findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(library.getString(R.string.ui_bookmarks_empty_msg), empty.getText().toString());
        // The empty message is shown and the grid has no items.
        assertEquals(0, ((RecyclerView) bookmarksPage(library).findViewById(R.id.m_grid)).getAdapter().getItemCount());
    }
}
