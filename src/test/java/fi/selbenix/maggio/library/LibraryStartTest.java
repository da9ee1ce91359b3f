/*
 * Checks the start path, in which syncAll fetches the app config and then the issues from the
 * local DistributionService server, and reads the result from the application's initialized flag,
 * the AppConfigListener counts, the stored UserProfile and the issue rows. Further tests cover a
 * signed-in sync that brings encryption keys and keeps rows when the list is unchanged, a start
 * with the server down, and an analytics event that is posted back to the same server.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.LibraryTestSupport.FREE_ISSUE;
import static fi.selbenix.maggio.library.LibraryTestSupport.PAID_ISSUE;
import static fi.selbenix.maggio.library.LibraryTestSupport.application;
import static fi.selbenix.maggio.library.LibraryTestSupport.row;
import static fi.selbenix.maggio.library.LibraryTestSupport.syncAll;
import static fi.selbenix.maggio.library.LibraryTestSupport.syncIssues;
import static fi.selbenix.maggio.library.LibraryTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.text.TextUtils;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.stubs.DistributionService;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {

    /**
     * Counts calls rather than setting flags, so a test can assert that each callback fired
     * exactly once.
     */
    private static final class ConfigListener implements LibraryApplication.AppConfigListener {
        int received;
        int failed;

        @Override
        public void onAppConfigReceived() {
            received++;
        }

        @Override
        public void onAppConfigDownloadFailed() {
            failed++;
        }
    }

    @Test
    public void startFetchesTheConfigAndFillsTheIssues() throws Exception {
        final LibraryApplication app = application();
        ConfigListener listener = new ConfigListener();
        // The listener is set before the sync so that it sees the config callback.
        app.setAppConfigListener(listener);
        // The app starts out uninitialized and is initialized only after a successful syncAll.
        assertFalse(app.isAppInitialized());

        assertTrue(syncAll(app));

        assertTrue(app.isAppInitialized());
        assertEquals(1, listener.received);
        UserProfile profile = UserProfile.newInstance(app);
        assertEquals("sampleapp", profile.getAppConfig().richieAppId);
        // The server name is the local server's loopback address with whatever port it listens on.
        assertTrue(profile.getAppConfig().serverName.startsWith("http://127.0.0.1:"));
        assertTrue(app.getAdManager() != null);

        ContentValues free = row(app, FREE_ISSUE);
        ContentValues paid = row(app, PAID_ISSUE);
        assertEquals("magazine", free.getAsString("product_tag"));
        assertEquals("2019-03-01T08:00:00+02:00", free.getAsString("published_at"));
        assertTrue(free.getAsString("cover_image_url").endsWith("/dist/covers/" + FREE_ISSUE + ".jpg"));
        // Without sign-in the free issue already has a key and the paid one has none, which is
        // what isAuthorized reflects below.
        assertFalse(TextUtils.isEmpty(free.getAsString("encryption_key")));
        assertEquals("weekly", paid.getAsString("product_tag"));
        assertEquals("weekly_single_1402", paid.getAsString("single_product_id"));
        assertTrue(TextUtils.isEmpty(paid.getAsString("encryption_key")));
        assertTrue(LibraryContract.RemoteIssues.isAuthorized(app.getContentResolver(), LibraryContract.RemoteIssues.buildRemoteIssueUri(FREE_ISSUE)));
        assertFalse(LibraryContract.RemoteIssues.isAuthorized(app.getContentResolver(), LibraryContract.RemoteIssues.buildRemoteIssueUri(PAID_ISSUE)));
    }

    @Test
    public void aSignedInUserGetsKeysAndAnUnchangedListKeepsTheRows() throws Exception {
        LibraryApplication app = application();
        assertTrue(syncAll(app));
        // The authorization is stored on the profile, so the next issues sync sends it and the
        // paid issue gains a key.
        UserProfile.newInstance(app).setBasicAuthorization(NetworkUtils.encodeBasicAuthorization("reader@example.com", "reader-pass"));

        assertTrue(syncIssues(app));
        // The batch id marks which issues response last wrote the row.
        String batch = row(app, PAID_ISSUE).getAsString("batch_id");
        assertFalse(TextUtils.isEmpty(row(app, PAID_ISSUE).getAsString("encryption_key")));

        // the stored ETag goes out as If-None-Match; the 304 leaves the rows as they were
        assertTrue(syncIssues(app));
        // An unchanged batch id on both rows shows that the second sync did not rewrite them.
        assertEquals(batch, row(app, PAID_ISSUE).getAsString("batch_id"));
        assertEquals(batch, row(app, FREE_ISSUE).getAsString("batch_id"));
    }

    @Test
    public void withoutAConfigTheStartReportsAFailure() throws Exception {
        LibraryApplication app = application();
        ConfigListener listener = new ConfigListener();
        app.setAppConfigListener(listener);
        // setDown is a process-wide switch, so the finally block resets it even when the assertion
        // throws; otherwise later tests would find the server down.
        DistributionService.setDown(true);
        try {
            assertFalse(syncAll(app));
        } finally {
            DistributionService.setDown(false);
        }
        // One failure and no success, and the profile has no config stored.
        assertEquals(1, listener.failed);
        assertEquals(0, listener.received);
        assertFalse(app.isAppInitialized());
        assertFalse(UserProfile.newInstance(app).hasAppConfig());
    }

    @Test
    public void aConfiguredAnalyticsEventReachesTheServerWithItsValues() throws Exception {
        LibraryApplication app = application();
        assertTrue(syncAll(app));
        // A baseline of the bodies received so far, so the wait looks only at what this test
        // posts.
        final int before = DistributionService.received().size();

        AnalyticsListener.AnalyticsInfo info = new AnalyticsListener.AnalyticsInfo() {
            @Override
            public String getProductName() {
                return "Sample Magazine";
            }

            @Override
            public String getIssueTitle() {
                return "Sample Magazine 3/2019";
            }

            @Override
            public String getProductTag() {
                return "magazine";
            }

            @Override
            public String getIssueID() {
                return "1001";
            }

            @Override
            public Date getPublishDate() {
                return new Date();
            }
        };
        // the config asks for page view durations: the page view goes out when the next one starts
        AnalyticsEventWriter.INSTANCE.onNavigatedToPage(info, 2, "Story", "News", "news", "swipe", "portrait");
        // Flushes the pending page view, since no next page follows in this test.
        AnalyticsEventWriter.INSTANCE.logPendingEvents();

        final String expected = "{\"event\":\"page\",\"issue\":\"Sample Magazine 3/2019\",\"product\":\"magazine\",\"page\":\"3\"}";
        waitUntil("analytics event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only bodies that arrived after the baseline are searched for the exact expected
                // JSON.
                return DistributionService.received().subList(before, DistributionService.received().size()).contains(expected);
            }
        });
    }
}
