/*
 * Drives the IssueDownloader singleton against the synced sample library and checks each outcome
 * through three channels: the local broadcasts recorded in setUp, the reading intent handed to
 * mCallbacks, and the issue row and download folder that the provider and DataStorage expose. Each
 * test starts a download and then runs the main looper through waitUntil until a terminal signal
 * arrives, because the download finishes asynchronously. setUp must sync first, so that the issue
 * rows exist before any row is read or any folder is derived from a row's id.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.LibraryTestSupport.FREE_ISSUE;
import static fi.selbenix.maggio.library.LibraryTestSupport.PAID_ISSUE;
import static fi.selbenix.maggio.library.LibraryTestSupport.application;
import static fi.selbenix.maggio.library.LibraryTestSupport.record;
import static fi.selbenix.maggio.library.LibraryTestSupport.row;
import static fi.selbenix.maggio.library.LibraryTestSupport.syncAll;
import static fi.selbenix.maggio.library.LibraryTestSupport.syncIssues;
import static fi.selbenix.maggio.library.LibraryTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.richiekit.StorageOption;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloaderTest {
    /**
     * Every downloader action the tests look for; record registers one receiver for all of them,
     * so mBroadcasts keeps them in arrival order.
     */
    private static final String[] ACTIONS = {IssueDownloader.ACTION_DOWNLOAD_STARTING, IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE,
            IssueDownloader.ACTION_DOWNLOAD_COMPLETED, IssueDownloader.ACTION_ISSUE_READY, IssueDownloader.ACTION_ERROR, IssueDownloader.ACTION_PAUSE};

    private LibraryApplication mApp;
    /**
     * Filled by the receiver registered in setUp and never cleared, so broadcast() sees everything
     * recorded since then.
     */
    private List<Intent> mBroadcasts;
    /**
     * Stays null until onIssueReady fires, so the tests use null to mean the issue was never
     * opened.
     */
    private Intent mReadingIntent;
    /** Held here: the downloader keeps its listeners weakly. */
    private final IssueDownloader.DownloadCallbacks mCallbacks = new IssueDownloader.DownloadCallbacks() {
        @Override
        public void onIssueReady(Uri uri, Intent readingIntent) {
            mReadingIntent = readingIntent;
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = application();
        assertTrue(syncAll(mApp));
        // Registered after the sync, so only broadcasts from this point on are collected.
        mBroadcasts = record(mApp, ACTIONS);
    }

    private static Uri uri(String guid) {
        return LibraryContract.RemoteIssues.buildRemoteIssueUri(guid);
    }

    private File issueDir(String guid) {
        // The folder is keyed by the row's numeric id column, not by the guid, so the row must
        // already exist for the path to be right.
        return DataStorage.issueDownloadDir(mApp, StorageOption.INTERNAL, row(mApp, guid).getAsString("id"));
    }

    /**
     * Polled condition on the row's process_state; a null expected state matches a missing or null
     * column, so state(guid, null) holds once the column is cleared.
     */
    private Callable<Boolean> state(final String guid, final String state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String current = row(mApp, guid).getAsString("process_state");
                return state == null ? current == null : state.equals(current);
            }
        };
    }

    /**
     * Linear scan over every recorded intent; it only answers whether the action came at least
     * once.
     */
    private boolean broadcast(String action) {
        for (Intent intent : mBroadcasts) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aReadableIssueDownloadsAndOpens() throws Exception {
        IssueDownloader.INSTANCE.download(uri(FREE_ISSUE), mCallbacks);
        // The download counts as running as soon as download returns, before any looper work has
        // run.
        assertTrue(IssueDownloader.INSTANCE.isIssueDownloading(uri(FREE_ISSUE)));

        // Waits for either outcome, so a failed download ends the wait at once instead of running
        // out the 60 s limit; the next assertion tells the two apart.
        waitUntil("issue ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mReadingIntent != null || broadcast(IssueDownloader.ACTION_ERROR);
            }
        });
        assertFalse(broadcast(IssueDownloader.ACTION_ERROR));
        assertEquals("fi.selbenix.maggio.reader.IssueReadingActivity", mReadingIntent.getComponent().getClassName());
        assertTrue(broadcast(IssueDownloader.ACTION_DOWNLOAD_STARTING));
        assertTrue(broadcast(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE));
        assertTrue(broadcast(IssueDownloader.ACTION_ISSUE_READY));
        // The READY state is waited for on its own, since the test does not rely on the row update
        // having landed when the callback fires.
        waitUntil("state READY", state(FREE_ISSUE, "READY"));
        assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(uri(FREE_ISSUE)));
        assertTrue(issueDir(FREE_ISSUE).isDirectory());
    }

    @Test
    public void deletingADownloadingIssueClearsItsStateAndFiles() throws Exception {
        IssueDownloader.INSTANCE.download(uri(FREE_ISSUE), mCallbacks);
        // The delete comes straight after the download request, while that download is still in
        // flight.
        IssueDownloader.INSTANCE.deleteIssue(uri(FREE_ISSUE));

        // A deleted issue goes back to UNKNOWN rather than to a null state.
        waitUntil("state UNKNOWN", state(FREE_ISSUE, "UNKNOWN"));
        final File dir = issueDir(FREE_ISSUE);
        waitUntil("issue folder deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dir.exists();
            }
        });
        // The running download is paused as part of the delete, which shows up as an ACTION_PAUSE
        // broadcast.
        assertTrue(broadcast(IssueDownloader.ACTION_PAUSE));
        assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(uri(FREE_ISSUE)));
        assertNull(mReadingIntent);
    }

    @Test
    public void anIssueWithoutKeysIsNotOpened() throws Exception {
        // Without sign-in the paid issue has no encryption key in its row, so the download must
        // end in an error rather than a reading intent.
        IssueDownloader.INSTANCE.download(uri(PAID_ISSUE), mCallbacks);

        waitUntil("error broadcast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcast(IssueDownloader.ACTION_ERROR);
            }
        });
        assertNull(mReadingIntent);
        assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(uri(PAID_ISSUE)));
    }

    @Test
    public void withoutItsStorageAnIssueFailsAndIsNotLeftDownloading() throws Exception {
        // the SD card that was chosen is gone
        IssueDownloader.INSTANCE.configure(mApp, StorageOption.EXTERNAL);
        // The downloader now targets external storage, and the download of the same free issue
        // must fail with an error.
        IssueDownloader.INSTANCE.download(uri(FREE_ISSUE), mCallbacks);

        waitUntil("error broadcast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcast(IssueDownloader.ACTION_ERROR);
            }
        });
        assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(uri(FREE_ISSUE)));
        assertNull(mReadingIntent);
    }

    @Test
    public void aNewerPackageDropsTheStoredCopy() throws Exception {
        // a stored, read copy of an older package
        final File dir = issueDir(FREE_ISSUE);
        // A subfolder under the issue folder means only a recursive delete can remove dir; mkdirs
        // also creates dir itself.
        assertTrue(new File(dir, "contents-0").mkdirs());
        ContentValues values = new ContentValues();
        // Version 0 is below the package version of 1 that the sync brings, so the next issues
        // sync finds a newer package for a READY copy.
        values.put("package_version", 0);
        values.put("process_state", "READY");
        // Exactly one row matches the issue URI.
        assertEquals(1, mApp.getContentResolver().update(uri(FREE_ISSUE), values, null, null));

        assertTrue(syncIssues(mApp));

        waitUntil("stored copy deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dir.exists();
            }
        });
        // After the sync the state is null, not UNKNOWN, and the row carries the newer version 1.
        assertNull(row(mApp, FREE_ISSUE).getAsString("process_state"));
        assertEquals(1, (int) row(mApp, FREE_ISSUE).getAsInteger("package_version"));
    }
}
