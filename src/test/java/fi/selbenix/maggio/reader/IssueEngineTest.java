package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.WindowManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.StorageOption;
import fi.selbenix.stubs.AdsService;
import fi.selbenix.stubs.IssueKeys;
import fi.selbenix.stubs.IssueService;
import fi.selbenix.stubs.StubServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's engine as the library drives it: Maggio configured with the app's AdManager, an
 * issue downloaded from the issue stand-in (encrypted metadata and archive), decrypted with a key
 * handed out encrypted as in issues.json, extracted, processed, reopened and rendered.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueEngineTest {
    private static final String GUID = "sample-issue-0001";
    private static final String APP_KEY = "2b7e151628aed2a6abf7158809cf4f3c";

    private Application mApp;
    private StubServer mServer;
    private File mDir;
    private Delegate mDelegate;

    /** The library's LoadDelegate shape: the content key is decrypted as IssueDownloader does. */
    private static class Delegate implements LibraryIssue.LoadDelegate {
        final List<String> events = new ArrayList<>();
        String encryptedKey = IssueKeys.encryptedIssueKeyHex(GUID, APP_KEY, IssueKeys.issueIvHex(GUID));
        String archiveKeyOf = GUID;
        Exception error;
        long firstProgress = -1;

        @Override public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean metadata) {
            String encryptedKey = metadata ? this.encryptedKey : IssueKeys.encryptedIssueKeyHex(archiveKeyOf, APP_KEY, IssueKeys.issueIvHex(GUID));
            byte[] key = StringUtils.decryptBytes(StringUtils.hexStringToByteArray(encryptedKey), APP_KEY, IssueKeys.issueIvHex(GUID));
            return CryptorDataProcessor.newAESNoPaddingDecryptor(IssueKeys.sourceIvHex(GUID), StringUtils.byteArrayToHexString(key));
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

    @Before public void setUp() {
        mServer = StubServer.start();
        System.setProperty("ads.baseUrl", AdsService.get().baseUrl());
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        AdManager adManager = AdsPrivateApi.createAdManager(mApp, "sampleapp", StorageOption.INTERNAL, new AppdataNetworking(mApp));
        Maggio.invalidateInstance();
        Maggio.configureInstance(adManager, ((WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), mApp);
        mDir = new File(mApp.getFilesDir(), "issues/issue-1");
        mDelegate = new Delegate();
    }

    @After public void tearDown() {
        IssueService.resume();
        Maggio.invalidateInstance();
    }

    private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LibraryIssue startDownload() throws Exception {
        return startDownload("issue-1", mDir, mDelegate);
    }

    private LibraryIssue startDownload(String id, File dir, Delegate delegate) throws Exception {
        LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(id, dir);
        libraryIssue.setLoadDelegate(delegate);
        libraryIssue.startDownload(new URL(IssueKeys.archiveUrl(mServer, GUID)), new URL(IssueKeys.metadataUrl(mServer, GUID)), 1, 1,
                "android_webp_1080", IssueService.archive(mServer, GUID).length, IssueService.metadata(mServer, GUID).length,
                null, null, true);
        return libraryIssue;
    }

    private LibraryIssue downloadAndProcess() throws Exception {
        startDownload();
        waitUntil("load", () -> mDelegate.events.contains("succeeded") || mDelegate.error != null);
        assertNull(mDelegate.error);
        // the issue JSON is written on the file executor
        waitUntil("issue json", () -> new File(mDir, "issue-1.json").exists());
        return reopen();
    }

    private LibraryIssue reopen() throws Exception {
        final LibraryIssue[] loaded = new LibraryIssue[1];
        final Exception[] failed = new Exception[1];
        Maggio.getInstance().loadLibraryIssue("issue-1", mDir, new Maggio.LibraryIssueAdditionListener() {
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

    private static LibraryIssue prepare(final LibraryIssue libraryIssue) throws Exception {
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

    @Test public void issueDownloadsDecryptsExtractsAndIsProcessedThenReopensAndPrepares() throws Exception {
        LibraryIssue reopened = downloadAndProcess();

        // "started" comes through the file executor, so it may come after the first response
        assertTrue(mDelegate.events.toString(), mDelegate.events.contains("started") && mDelegate.events.contains("response false 0"));
        assertTrue(mDelegate.events.indexOf("completed") < mDelegate.events.indexOf("ready"));
        assertTrue(mDelegate.events.indexOf("ready") < mDelegate.events.indexOf("succeeded"));

        JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(mDir, "state.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(state.getBoolean("isDoneDownloading") && state.getBoolean("isDoneExtracting") && state.getBoolean("isDoneProcessing"));
        assertEquals("issue-1", state.getString("issueID"));
        assertTrue(new File(mDir, "metadata-1.xml").isFile());
        assertTrue(new String(Files.readAllBytes(new File(mDir, "metadata-1.xml").toPath()), StandardCharsets.UTF_8).contains(GUID));
        assertTrue(new File(mDir, "contents-1/pages/page-1.jpg").isFile());
        assertFalse("the archive is deleted once extracted", new File(mDir, "download").exists());

        // Every page orientation has its thumbnails on disk
        Issue issue = Issue.loadIssue(new File(mDir, "issue-1.json"));
        assertEquals("issue-1", issue.getID());
        assertEquals(5, issue.getPages().size());
        for (fi.selbenix.maggio.reader.model.Page page : issue.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                assertTrue(pageOrientation.areThumbnailsProcessed());
                for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                    assertTrue(new File(mDir, "contents-1/" + thumbnail.getFileReference().getFilePath()).length() > 0);
                }
            }
        }

        // Reopened from disk, it is ready at once and prepares into a view model and an Intent
        assertTrue(reopened.isReadyToBePreparedForPresentation());
        prepare(reopened);
        Intent intent = reopened.intentForReadingActivity(mApp, null);
        assertEquals(IssueReadingActivity.class.getName(), intent.getComponent().getClassName());
        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(intent.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY));
        assertEquals("issue-1", info.getIssue().getID());
        assertEquals(5, info.getIssue().pageCount());
    }

    /** Collects the renderings of one page. */
    private static class Renderings implements ImageRenderQueue.RenderListener {
        final List<Rect> rects = new ArrayList<>();
        final List<String> sizes = new ArrayList<>();
        int count;

        @Override public void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<Bitmap> bitmap,
                                            int imagePurpose, boolean synchronous, Rect rect) {
            Bitmap b = bitmap.get();
            sizes.add(b.getWidth() + "x" + b.getHeight());
            rects.add(rect);
            count++;
        }
    }

    @Test public void pageRendersAtTheAskedSizeAndInTilesWhenLargerThanTheCanvas() throws Exception {
        LibraryIssue libraryIssue = prepare(downloadAndProcess());
        Intent intent = libraryIssue.intentForReadingActivity(mApp, null);
        PageOrientation page = Maggio.getInstance().getPresentationInfo(intent.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY))
                .getIssue().getPage(1).getPage().getPortraitPageOrientation();
        ImageRenderQueue queue = Maggio.getInstance().getImageRenderQueue();
        // as the reading activity does when it starts
        Maggio.getInstance().getRuleEngine().setCurrentlyReadingIssue("issue-1");

        final Renderings whole = new Renderings();
        queue.renderImage(whole, page, new IntSize(300, 400), ImagePurpose.withSizeNormal(2));
        waitUntil("rendering", () -> whole.count == 1);
        assertEquals("300x400", whole.sizes.get(0));
        assertNull(whole.rects.get(0));

        int width = MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH;
        int height = MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT;
        try {
            MaggioGlobals.CANVAS.setMaxBitmapSize(256, 256);
            final Renderings tiles = new Renderings();
            queue.renderImage(tiles, page, new IntSize(600, 800), ImagePurpose.withSizeNormal(2));
            waitUntil("tiles", () -> tiles.count == 12);
            Rect covered = new Rect();
            for (int i = 0; i < tiles.count; i++) {
                Rect rect = tiles.rects.get(i);
                assertEquals(rect.width() + "x" + rect.height(), tiles.sizes.get(i));
                covered.union(rect);
            }
            assertEquals(new Rect(0, 0, 600, 800), covered);
        } finally {
            MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH = width;
            MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT = height;
        }
    }

    @Test public void downloadCancelledHalfWayContinuesWhereItStopped() throws Exception {
        final long size = IssueService.archive(mServer, GUID).length;
        IssueService.stallAfter(size / 2);
        LibraryIssue libraryIssue = startDownload();
        final File partial = new File(mDir, "download/archive");
        waitUntil("half of the archive", () -> partial.length() >= size / 2);
        // a progress event reaches the delegate after state.json is saved with the expected total
        waitUntil("progress", () -> mDelegate.firstProgress >= 0);
        libraryIssue.cancel();
        IssueService.resume();
        waitUntil("cancel", () -> mDelegate.events.contains("cancelled"));
        long stoppedAt = partial.length();
        assertTrue(stoppedAt > 0 && stoppedAt < size);
        // state.json keeps the expected total as a long, which reloads also past 2 GB
        final File stateFile = new File(mDir, "state.json");
        waitUntil("state.json", stateFile::exists);
        JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
        Files.write(stateFile.toPath(), state.put("expectedTotalBytes", 5000000000L).toString().getBytes(StandardCharsets.UTF_8));

        // As the library does on its next start: reopen from state.json and continue
        LibraryIssue reopened = reopen();
        assertEquals(5000000000L, reopened.getLoadState().getExpectedTotalBytes());
        mDelegate = new Delegate();
        reopened.setLoadDelegate(mDelegate);
        assertTrue(reopened.isDownloadContinuable());
        reopened.continueDownload(null, null);
        waitUntil("load", () -> mDelegate.events.contains("succeeded") || mDelegate.error != null);
        assertNull(mDelegate.error);
        assertTrue(mDelegate.events.contains("response true " + stoppedAt));
        assertEquals(stoppedAt, IssueService.lastRangeStart());
        assertTrue(new File(mDir, "contents-1/pages/page-5.jpg").isFile());
    }

    @Test public void aWrongKeyFailsTheLoadInsteadOfGivingBadPages() throws Exception {
        mDelegate.archiveKeyOf = "another-issue";
        LibraryIssue libraryIssue = startDownload();
        waitUntil("failure", () -> mDelegate.error != null || mDelegate.events.contains("succeeded"));
        assertNotNull(mDelegate.error);
        assertFalse("an archive that doesn't decrypt is not reported downloaded", mDelegate.events.contains("completed"));
        assertFalse(libraryIssue.isReadyToBePreparedForPresentation());
        assertFalse(new File(mDir, "contents-1/pages").exists());

        // Metadata that doesn't decrypt fails the load with an error as well
        Delegate other = new Delegate();
        other.encryptedKey = IssueKeys.encryptedIssueKeyHex("another-issue", APP_KEY, IssueKeys.issueIvHex(GUID));
        startDownload("issue-2", new File(mApp.getFilesDir(), "issues/issue-2"), other);
        waitUntil("metadata failure", () -> other.events.contains("failed") || other.events.contains("started"));
        assertEquals("[failed]", other.events.toString());
        assertNotNull(other.error);
    }

    @Test public void processingCutShortContinuesFromTheCheckpoint() throws Exception {
        downloadAndProcess();
        // As if the app had stopped before processing finished
        File stateFile = new File(mDir, "state.json");
        JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
        Files.write(stateFile.toPath(), state.put("isDoneProcessing", false).toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(mDir, "issue-1.json").delete());
        File thumbnail = new File(mDir, "contents-1/thumbnails/0-1-0.jpg");
        assertTrue(thumbnail.setLastModified(1000));

        LibraryIssue reopened = reopen();
        mDelegate = new Delegate();
        reopened.setLoadDelegate(mDelegate);
        assertTrue(reopened.isProcessingContinuable());
        reopened.continueProcessing();
        waitUntil("processing", () -> mDelegate.events.contains("succeeded") || mDelegate.error != null);
        waitUntil("issue json", () -> new File(mDir, "issue-1.json").exists());
        assertEquals("thumbnails made before are kept", 1000, thumbnail.lastModified());
        prepare(reopen());
    }

    @Test public void deletingAnIssueRemovesItsFolder() throws Exception {
        LibraryIssue libraryIssue = downloadAndProcess();
        assertTrue(mDir.isDirectory());
        Maggio.getInstance().deleteLibraryIssue(libraryIssue);
        assertFalse(mDir.exists());
    }
}
