package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiekit.StorageOption;
import fi.selbenix.stubs.AdsService;
import fi.selbenix.stubs.IssueKeys;
import fi.selbenix.stubs.IssueService;
import fi.selbenix.stubs.StubServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Sample issues of the stand-in server, downloaded and processed by the engine as the library
 * does it (once a run, into a folder of their own), then reopened from disk and prepared for
 * reading in each test.
 */
final class ReaderTestIssues {
    private static final String APP_KEY = "2b7e151628aed2a6abf7158809cf4f3c";
    private static final Map<String, File> PROCESSED = new HashMap<>();

    private ReaderTestIssues() {
    }

    /** Maggio configured afresh for this test's Application. */
    static void configureMaggio() {
        StubServer.start();
        System.setProperty("ads.baseUrl", AdsService.get().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        AdManager adManager = AdsPrivateApi.createAdManager(app, "sampleapp", StorageOption.INTERNAL, new AppdataNetworking(app));
        Maggio.invalidateInstance();
        Maggio.configureInstance(adManager, ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), app);
    }

    /** The sample issue with this guid, processed and prepared for presentation. */
    static LibraryIssue preparedIssue(final String guid) throws Exception {
        File dir = PROCESSED.get(guid);
        if (dir == null) {
            dir = Files.createTempDirectory(guid).toFile();
            process(guid, dir);
            PROCESSED.put(guid, dir);
        }

        final LibraryIssue[] loaded = new LibraryIssue[1];
        final Exception[] failed = new Exception[1];
        Maggio.getInstance().loadLibraryIssue(guid, dir, new Maggio.LibraryIssueAdditionListener() {
            @Override public void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File filePath) {
                loaded[0] = libraryIssue;
            }

            @Override public void onFailedLoadingLibraryIssue(Maggio maggio, String identifier, File filePath, Exception e) {
                failed[0] = e;
            }
        });
        waitUntil(() -> loaded[0] != null || failed[0] != null);
        assertNull(failed[0]);

        final boolean[] prepared = new boolean[2];
        loaded[0].startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override public void onLibraryIssuePrepared(LibraryIssue li) {
                prepared[0] = true;
            }

            @Override public void onLibraryIssuePreparationFailed(LibraryIssue li, Exception error) {
                prepared[1] = true;
            }
        });
        waitUntil(() -> prepared[0] || prepared[1]);
        assertTrue(prepared[0]);
        return loaded[0];
    }

    private static void process(final String guid, File dir) throws Exception {
        StubServer server = StubServer.start();
        final Exception[] error = new Exception[1];
        final boolean[] succeeded = new boolean[1];
        LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(guid, dir);
        libraryIssue.setLoadDelegate(new LibraryIssue.LoadDelegate() {
            @Override public DataProcessor dataProcessorForLibraryIssue(LibraryIssue li, boolean metadata) {
                // The content key is decrypted as the library's IssueDownloader does it.
                String ivHex = IssueKeys.issueIvHex(guid);
                byte[] key = StringUtils.decryptBytes(StringUtils.hexStringToByteArray(
                        IssueKeys.encryptedIssueKeyHex(guid, APP_KEY, ivHex)), APP_KEY, ivHex);
                return CryptorDataProcessor.newAESNoPaddingDecryptor(IssueKeys.sourceIvHex(guid), StringUtils.byteArrayToHexString(key));
            }

            @Override public void libraryIssueReceivedResponse(LibraryIssue li, boolean resumed, long bytesBefore) { }

            @Override public void libraryIssueLoadSucceeded(LibraryIssue li) {
                succeeded[0] = true;
            }

            @Override public void libraryIssueReadyForPresentationPreparation(LibraryIssue li) { }

            @Override public void libraryIssueStartedDownload(LibraryIssue li) { }

            @Override public void libraryIssueDownloadProgressed(LibraryIssue li, long loaded, long total) { }

            @Override public void libraryIssueDownloadCompleted(LibraryIssue li) { }

            @Override public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue li, long size) { }

            @Override public void libraryIssueLoadCancelled(LibraryIssue li) { }

            @Override public void libraryIssueLoadFailed(LibraryIssue li, Exception e) {
                error[0] = e;
            }
        });
        libraryIssue.startDownload(new URL(IssueKeys.archiveUrl(server, guid)), new URL(IssueKeys.metadataUrl(server, guid)), 1, 1,
                "android_webp_1080", IssueService.archive(server, guid).length, IssueService.metadata(server, guid).length,
                null, null, true);
        waitUntil(() -> succeeded[0] || error[0] != null);
        assertNull(error[0]);
        final File issueJson = new File(dir, "issue-1.json");
        waitUntil(issueJson::exists);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
