/*
 * Downloads sample issues from the stub server through a LibraryIssue, waits until processing
 * ends, then reopens the result from disk with Maggio.loadLibraryIssue and prepares it for
 * presentation. Processed folders are cached by guid in a static map, so within one JVM each
 * sample is downloaded once and later tests only reopen and prepare it. Every step is
 * asynchronous: callbacks fill holder arrays or the Delegate's event list, waitUntil polls them,
 * and an assertion then fails the test on any reported error. configureMaggio must run first,
 * since the other helpers use Maggio.getInstance().
 */
package fi.selbenix.maggio.reader;

import static fi.selbenix.ads.AdsTestSupport.waitUntil;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdsTestSupport;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.stubs.IssueKeys;
import fi.selbenix.stubs.IssueService;
import fi.selbenix.stubs.StubServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Sample issues of the stand-in server, downloaded and processed by the engine as the library
 * does it (once a run, into a folder of their own), then reopened from disk and prepared for
 * reading in each test.
 */
final class ReaderTestIssues {
    static final String APP_KEY = "2b3f4c92420bce57e3989dce43c2c7c5";
    /**
     * Maps each guid to the temporary folder it was processed into; being static, it outlives
     * single tests and is never cleared.
     */
    private static final Map<String, File> PROCESSED = new HashMap<>();

    private ReaderTestIssues() {
    }

    /** The library's LoadDelegate shape: the content key is decrypted as IssueDownloader does. */
    static class Delegate implements LibraryIssue.LoadDelegate {
        final String guid;
        /**
         * Callback names in arrival order, with arguments where they matter, e.g. "response false
         * 0" or "size 1234"; progress calls are left out and tracked by firstProgress instead.
         */
        final List<String> events = new ArrayList<>();
        String encryptedKey;
        /**
         * Guid from which the archive key is derived; it equals guid unless a test reassigns it,
         * while the IV used is always guid's own.
         */
        String archiveKeyOf;
        /**
         * Last failure passed to libraryIssueLoadFailed; process treats any non-null value as the
         * end of loading.
         */
        Exception error;
        /**
         * Loaded byte count of the first progress callback, or -1 until one arrives; later
         * callbacks leave it unchanged.
         */
        long firstProgress = -1;

        Delegate(String guid) {
            this.guid = guid;
            encryptedKey = IssueKeys.encryptedIssueKeyHex(guid, APP_KEY, IssueKeys.issueIvHex(guid));
            archiveKeyOf = guid;
        }

        @Override public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean metadata) {
            // Metadata uses the key encrypted at construction, while the archive key is encrypted
            // again on each call from archiveKeyOf, so a change to that field affects the next
            // processor requested.
            String encryptedKey = metadata ? this.encryptedKey : IssueKeys.encryptedIssueKeyHex(archiveKeyOf, APP_KEY, IssueKeys.issueIvHex(guid));
            // The hex key is decrypted with the app key and the issue IV, then passed back as hex
            // to an AES decryptor without padding that uses the source IV.
            byte[] key = StringUtils.decryptBytes(StringUtils.hexStringToByteArray(encryptedKey), APP_KEY, IssueKeys.issueIvHex(guid));
            return CryptorDataProcessor.newAESNoPaddingDecryptor(IssueKeys.sourceIvHex(guid), StringUtils.byteArrayToHexString(key));
        }

        @Override public void libraryIssueReceivedResponse(LibraryIssue li, boolean resumed, long bytesBefore) {
            events.add("response " + resumed + " " + bytesBefore);
        }

        @Override public void libraryIssueLoadSucceeded(LibraryIssue li) {
            events.add("succeeded");
        }

        @Override public void libraryIssueReadyForPresentationPreparation(LibraryIssue li) {
            events.add("ready");
        }

        @Override public void libraryIssueStartedDownload(LibraryIssue li) {
            events.add("started");
        }

        @Override public void libraryIssueDownloadProgressed(LibraryIssue li, long loaded, long total) {
            if (firstProgress < 0) {
                firstProgress = loaded;
            }
        }

        @Override public void libraryIssueDownloadCompleted(LibraryIssue li) {
            events.add("completed");
        }

        @Override public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue li, long size) {
            events.add("size " + size);
        }

        @Override public void libraryIssueLoadCancelled(LibraryIssue li) {
            events.add("cancelled");
        }

        @Override public void libraryIssueLoadFailed(LibraryIssue li, Exception e) {
            events.add("failed");
            error = e;
        }
    }

    /** Maggio configured afresh for this test's Application. */
    static void configureMaggio() {
        AdManager adManager = AdsTestSupport.createAdManager();
        Application app = RuntimeEnvironment.getApplication();
        // Dropping the old instance first lets configureInstance bind Maggio to this test's
        // Application and to a fresh ad manager.
        Maggio.invalidateInstance();
        Maggio.configureInstance(adManager, ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), app);
    }

    /** The sample issue with this guid, processed and prepared for presentation. */
    static LibraryIssue preparedIssue(final String guid) throws Exception {
        File dir = PROCESSED.get(guid);
        if (dir == null) {
            dir = Files.createTempDirectory(guid).toFile();
            // The guid serves as the library issue id too.
            process(guid, guid, dir, new Delegate(guid));
            PROCESSED.put(guid, dir);
        }
        // Even a freshly processed folder is reopened, so every caller gets an issue loaded from
        // disk rather than the one that was downloaded.
        return prepare(reopen(guid, dir));
    }

    /** Starts the download of the sample issue guid into dir as the library issue id. */
    static LibraryIssue startDownload(String guid, String id, File dir, Delegate delegate) throws Exception {
        StubServer server = StubServer.start();
        LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(id, dir);
        libraryIssue.setLoadDelegate(delegate);
        // The two expected sizes are the byte lengths of the archive and the metadata that the
        // stub service serves for this guid.
        libraryIssue.startDownload(new URL(IssueKeys.archiveUrl(server, guid)), new URL(IssueKeys.metadataUrl(server, guid)), 1, 1,
                "android_webp_1080", IssueService.archive(server, guid).length, IssueService.metadata(server, guid).length,
                null, null, true);
        // Returns at once; the download continues in the background and reports to the delegate.
        return libraryIssue;
    }

    /** Downloads and processes the sample issue guid into dir, until its issue JSON is written. */
    static void process(String guid, String id, final File dir, final Delegate delegate) throws Exception {
        startDownload(guid, id, dir, delegate);
        // Ends on success or on any failure, so a failed load doesn't stall the wait; the next
        // line then reports the failure.
        waitUntil("load", () -> delegate.events.contains("succeeded") || delegate.error != null);
        assertNull(delegate.error);
        // the issue JSON is written on the file executor
        waitUntil("issue json", () -> new File(dir, "issue-1.json").exists());
    }

    /** The library issue id in dir, loaded from disk as the library does on its start. */
    static LibraryIssue reopen(String id, File dir) throws Exception {
        // One-element arrays let the anonymous listener hand its result to the waiting code.
        final LibraryIssue[] loaded = new LibraryIssue[1];
        final Exception[] failed = new Exception[1];
        Maggio.getInstance().loadLibraryIssue(id, dir, new Maggio.LibraryIssueAdditionListener() {
            @Override public void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File filePath) {
                loaded[0] = libraryIssue;
            }

            @Override public void onFailedLoadingLibraryIssue(Maggio maggio, String identifier, File filePath, Exception e) {
                failed[0] = e;
            }
        });
        waitUntil("reopen", () -> loaded[0] != null || failed[0] != null);
        assertNull(failed[0]);
        return loaded[0];
    }

    static LibraryIssue prepare(final LibraryIssue libraryIssue) throws Exception {
        // Slot 0 is set on success and slot 1 on failure; either one ends the wait, and the
        // assertion then fails the test if preparation failed.
        final boolean[] prepared = new boolean[2];
        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override public void onLibraryIssuePrepared(LibraryIssue li) {
                prepared[0] = true;
            }

            @Override public void onLibraryIssuePreparationFailed(LibraryIssue li, Exception error) {
                prepared[1] = true;
            }
        });
        waitUntil("preparation", () -> prepared[0] || prepared[1]);
        assertTrue(prepared[0]);
        return libraryIssue;
    }
}
