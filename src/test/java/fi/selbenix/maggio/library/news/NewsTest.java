/*
 * Checks the news list, the latest-issues headlines and the article pager of NewsArticleActivity
 * against the news feed served by the local server, after a full sync before each test. Tabs are
 * opened through openTab, and the list is awaited until its three articles arrive. The intent a
 * click starts is replayed into a real article activity by openStartedArticle. The pager's pages
 * are WebViews, so loaded collects from their Robolectric shadows either the HTML handed to them
 * or the URL they opened, and the assertions search that text. The last test hides the feed
 * directory on disk so that a refresh fails, and restores it in a finally block.
 */
package fi.selbenix.maggio.library.news;

import static fi.selbenix.maggio.library.LibraryTestSupport.application;
import static fi.selbenix.maggio.library.LibraryTestSupport.syncAll;
import static fi.selbenix.maggio.library.LibraryTestSupport.waitUntil;
import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** The news tab, the latest-issues headlines and the article screen, with stubs/data/news/daily. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void syncLibrary() throws Exception {
        syncAll(application());
    }

    /**
     * Polls because the feed is fetched in the background; exactly 3 articles are expected from
     * the served feed.
     */
    private static ListView newsList(LibraryActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.m_news_list);
        waitUntil("the articles", () -> list.getAdapter().getCount() == 3);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the article screen that the library screen started, at its first laid-out state. */
    private static NewsArticleActivity openStartedArticle(LibraryActivity activity) {
        // Consumes the intent the library recorded and builds the article activity from it, so
        // whatever the intent carries, such as the starting position, takes effect.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsArticleActivity.class.getName(), started.getComponent().getClassName());
        NewsArticleActivity article = Robolectric.buildActivity(NewsArticleActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return article;
    }

    private static ViewPager pager(NewsArticleActivity article) {
        // Reached as the first child of the content frame rather than by an id.
        return (ViewPager) ((ViewGroup) article.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the pager's live pages have loaded: HTML they were given, or the URLs they opened. */
    private static String loaded(ViewPager pager) {
        StringBuilder loaded = new StringBuilder();
        // Only pages that the pager currently keeps as children are seen. With the default of one
        // page kept on each side, that is at most three.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ShadowWebView page = shadowOf((WebView) pager.getChildAt(i));
            ShadowWebView.LoadDataWithBaseURL html = page.getLastLoadDataWithBaseURL();
            // A page given HTML reports that data; a page that opened a URL has no
            // LoadDataWithBaseURL and reports the URL instead. Each entry ends with a newline,
            // which the URL checks use to match the whole URL.
            loaded.append(html != null ? html.data : page.getLastLoadedUrl()).append('\n');
        }
        return loaded.toString();
    }

    @Test
    public void newsTabListsTheFeedAndOpensArticlesThatSwipe() throws Exception {
        LibraryActivity activity = openTab("News").get();
        ListView list = newsList(activity);

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Harbour festival opens on Saturday", text(first, R.id.m_news_big_title));
        View second = list.getAdapter().getView(1, null, list);
        // The first row has a big title, while the others have a plain title and summary, so the
        // second row has no big-title view.
        assertNull(second.findViewById(R.id.m_news_big_title));
        assertEquals("City library extends its opening hours", text(second, R.id.m_news_title));
        assertEquals("From January the main library stays open until nine in the evening.", text(second, R.id.m_news_summary));

        // Clicking the second row (position 1) opens the article pager at that same index.
        list.performItemClick(second, 1, 1);
        ViewPager pager = pager(openStartedArticle(activity));
        assertEquals(1, pager.getCurrentItem());
        String html = loaded(pager);
        assertTrue(html, html.contains("<h1>City library extends its opening hours</h1>"));
        assertTrue(html, html.contains("stays open until nine in the evening, on every weekday"));
        assertTrue(html, html.contains("img.headline"));

        // Turns to the third page, which opens a URL rather than being given HTML.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(loaded(pager).contains(StubServer.start().baseUrl() + "news/daily/timetable.html\n"));
        // the first article's page is off screen now, and goes
        assertEquals(2, pager.getChildCount());
    }

    @Test
    public void latestIssuesHeadlinesOpenTheArticleScreen() throws Exception {
        LibraryActivity activity = openTab("Latest").get();
        ViewGroup headlines = activity.findViewById(R.id.headlines_view);
        // Headlines are added as child views once the feed loads. Clicking the third one (index 2)
        // must open the pager at index 2.
        waitUntil("the headlines", () -> headlines.getChildCount() == 3);
        assertEquals("Winter timetable for the ferries", text(headlines.getChildAt(2), R.id.m_news_title));

        headlines.getChildAt(2).performClick();
        ViewPager pager = pager(openStartedArticle(activity));
        assertEquals(2, pager.getCurrentItem());
        assertTrue(loaded(pager).contains(StubServer.start().baseUrl() + "news/daily/timetable.html\n"));
    }

    @Test
    public void feedThatFailsToDownloadLeavesThePreviousArticles() throws Exception {
        ActivityController<LibraryActivity> controller = openTab("News");
        ListView list = newsList(controller.get());

        // The feed's directory in the server's data directory is renamed away, so the next request
        // for the feed fails. The listener is registered before that, so it receives the failed
        // answer.
        File feed = new File(StubServer.start().dataDir(), "news/daily");
        File away = new File(feed.getPath() + ".away");
        AtomicReference<NewsResponse> answer = new AtomicReference<>();
        NewsFeedProviderHolder.getInstance()
                .getNewsFeedProvider(StubServer.start().baseUrl() + "news/daily/feed.json")
                .addListener(answer::set);
        assertTrue(feed.renameTo(away));
        try {
            // Cycling the lifecycle is what asks for a new feed here. The wait ends as soon as the
            // listener receives any response.
            controller.pause().stop();
            controller.start().resume();
            waitUntil("the failed update", () -> answer.get() != null);
        } finally {
            // Renaming the directory back in finally keeps the served data whole for later tests,
            // even when the wait fails.
            assertTrue(away.renameTo(feed));
        }
        // The failed refresh leaves the list with the three articles loaded before it.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Harbour festival opens on Saturday",
                ((NewsArticle) list.getAdapter().getItem(0)).title);
    }
}
