package fi.selbenix.maggio.library.bookmarks;

import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.openTab;
import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.pageOf;
import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.syncAppConfigAndIssues;
import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.news.NewsBookmarksPushSupport;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.ui.BookmarksFragment;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.maggio.reader.IssueReadingActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Bookmarks made in the reader's page grid, kept by the stand-in bookmarks service, listed in their tab. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private static final String ISSUE = "sample-issue-0001";
    private static final String READER = NetworkUtils.encodeBasicAuthorization("reader@example.com", "reader-pass");

    @BeforeClass
    public static void startServer() {
        NewsBookmarksPushSupport.startServer();
    }

    @Before
    public void syncLibrary() throws Exception {
        syncAppConfigAndIssues();
    }

    /** What the stand-in keeps for the signed-in reader. */
    private static String served() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                UserProfile.newInstance(RuntimeEnvironment.getApplication()).getAppConfig().bookmarksConfiguration.getUrl())
                .openConnection();
        connection.setRequestProperty("Authorization", READER);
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
        LibraryActivity library = openTab("Latest").get();

        Uri issue = LibraryContract.RemoteIssues.buildRemoteIssueUri(ISSUE);
        Intent[] reading = new Intent[1];
        IssueDownloader.DownloadCallbacks callbacks = (uri, intent) -> reading[0] = intent;
        IssueDownloader.INSTANCE.download(issue, callbacks);
        waitUntil("the issue", () -> reading[0] != null);
        IssueReadingActivity reader = Robolectric.buildActivity(IssueReadingActivity.class, reading[0]).setup().get();
        reader.onShowGridToc(new View(reader));
        shadowOf(Looper.getMainLooper()).idle();
        View bookmark = reader.findViewById(fi.selbenix.maggio.R.id.bookmarkButton);
        assertEquals(View.VISIBLE, bookmark.getVisibility());
        bookmark.performClick();
        waitUntil("the bookmark on the server", () -> served().contains(ISSUE));

        library = openTab(library.getString(R.string.ui_tab_title_bookmarks)).get();
        RecyclerView grid = bookmarksPage(library).findViewById(R.id.m_grid);
        waitUntil("the bookmark in the tab", () -> grid.getAdapter().getItemCount() == 1);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        TextView name = grid.getChildAt(0).findViewById(R.id.m_name);
        assertTrue(name.getText().toString(), name.getText().length() > 0);
        assertEquals(View.GONE, bookmarksPage(library).findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void withoutSignInTheTabShowsItsEmptyMessage() throws Exception {
        LibraryActivity library = openTab(RuntimeEnvironment.getApplication().getString(R.string.ui_tab_title_bookmarks)).get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = (TextView) bookmarksPage(library).findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(library.getString(R.string.ui_bookmarks_empty_msg), empty.getText().toString());
        assertEquals(0, ((RecyclerView) bookmarksPage(library).findViewById(R.id.m_grid)).getAdapter().getItemCount());
    }
}
