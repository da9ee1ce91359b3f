/*
 * Tests the reader engine on one sample issue through download, decryption, extraction,
 * processing, reopening from disk, rendering and deletion, with the network served by StubServer.
 * Before each test, setUp configures Maggio, starts the server and picks the issue folder. The
 * steps themselves run through ReaderTestIssues helpers, which report into a Delegate whose event
 * list and error the tests poll with waitUntil. Several tests rewrite state.json or delete files
 * by hand to recreate an app that stopped partway, then reopen the issue and continue. tearDown
 * resumes a stalled server and drops the Maggio singleton so the next test builds its own.
 */
package fi.selbenix.maggio.reader;

import static fi.selbenix.ads.AdsTestSupport.waitUntil;
import static fi.selbenix.maggio.reader.ReaderTestIssues.prepare;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;

import fi.selbenix.maggio.reader.ReaderTestIssues.Delegate;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.stubs.IssueKeys;
import fi.selbenix.stubs.IssueService;
import fi.selbenix.stubs.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    /**
     * The issue's identifier on the server; the extracted metadata must contain it, and the
     * wrong-key test pairs it with keys meant for "another-issue".
     */
    private static final String GUID = "sample-issue-0001";

    private Application mApp;
    private StubServer mServer;
    /**
     * Folder the engine fills for issue-1: state.json, metadata-1.xml, issue-1.json, contents-1
     * and, until extraction ends, download/archive.
     */
    private File mDir;
    /**
     * Replaced by a fresh Delegate whenever a test reopens an issue, so events left from the first
     * run can't satisfy the later waits.
     */
    private Delegate mDelegate;

    @Before public void setUp() {
        ReaderTestIssues.configureMaggio();
        mServer = StubServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // The folder name matches the "issue-1" ID the helpers pass to the engine and the
        // issue-1.json file the tests read back.
        mDir = new File(mApp.getFilesDir(), "issues/issue-1");
        mDelegate = new Delegate(GUID);
    }

    @After public void tearDown() {
        // Undoes IssueService.stallAfter even when a test failed before its own resume call, so a
        // stalled server can't hang later tests.
        IssueService.resume();
        Maggio.invalidateInstance();
    }

    private LibraryIssue startDownload() throws Exception {
        return ReaderTestIssues.startDownload(GUID, "issue-1", mDir, mDelegate);
    }

    /**
     * Runs the whole pipeline and then returns the issue as reopened from its folder, not the
     * instance that did the loading.
     */
    private LibraryIssue downloadAndProcess() throws Exception {
        ReaderTestIssues.process(GUID, "issue-1", mDir, mDelegate);
        return reopen();
    }

    private LibraryIssue reopen() throws Exception {
        return ReaderTestIssues.reopen("issue-1", mDir);
    }

    @Test public void issueDownloadsDecryptsExtractsAndIsProcessedThenReopensAndPrepares() throws Exception {
        LibraryIssue reopened = downloadAndProcess();

        // "started" comes through the file executor, so it may come after the first response
        assertTrue(mDelegate.events.toString(), mDelegate.events.contains("started") && mDelegate.events.contains("response false 0"));
        // The delegate must hear that the download completed before the issue is ready, and that
        // it is ready before the load succeeded.
        assertTrue(mDelegate.events.indexOf("completed") < mDelegate.events.indexOf("ready"));
        assertTrue(mDelegate.events.indexOf("ready") < mDelegate.events.indexOf("succeeded"));

        // All three phase flags must be saved as done, under the same issue ID the helpers passed
        // in.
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
        // A null analytics listener is accepted; the intent carries the key by which Maggio finds
        // the prepared presentation info again.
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
        // 300x400 fits within the canvas's normal bitmap limits, so a single bitmap with a null
        // rect is expected.
        queue.renderImage(whole, page, new IntSize(300, 400), ImagePurpose.withSizeNormal(2));
        waitUntil("rendering", () -> whole.count == 1);
        assertEquals("300x400", whole.sizes.get(0));
        assertNull(whole.rects.get(0));

        // The limits are process-wide, so they are saved here and written back in finally;
        // otherwise every later test would render with 256x256 tiles.
        int width = MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH;
        int height = MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT;
        try {
            MaggioGlobals.CANVAS.setMaxBitmapSize(256, 256);
            final Renderings tiles = new Renderings();
            queue.renderImage(tiles, page, new IntSize(600, 800), ImagePurpose.withSizeNormal(2));
            // With 256x256 tiles a 600x800 page needs 3 columns (600/256 rounds up to 3) and 4
            // rows (800/256 rounds up to 4), so 12 tiles.
            waitUntil("tiles", () -> tiles.count == 12);
            Rect covered = new Rect();
            for (int i = 0; i < tiles.count; i++) {
                Rect rect = tiles.rects.get(i);
                // Each tile's bitmap must have its rect's size, and together the rects must cover
                // exactly 0,0 to 600,800.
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
        // The server stops sending after half the archive, so the download can be cancelled while
        // it is provably partial.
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
        // Cancelled midway, the partial file is neither empty nor the whole archive.
        assertTrue(stoppedAt > 0 && stoppedAt < size);
        // state.json keeps the expected total as a long, which reloads also past 2 GB
        final File stateFile = new File(mDir, "state.json");
        waitUntil("state.json", stateFile::exists);
        JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
        // 5,000,000,000 is past Integer.MAX_VALUE (2,147,483,647), so it only reloads intact if
        // read back as a long.
        Files.write(stateFile.toPath(), state.put("expectedTotalBytes", 5000000000L).toString().getBytes(StandardCharsets.UTF_8));

        // As the library does on its next start: reopen from state.json and continue
        LibraryIssue reopened = reopen();
        assertEquals(5000000000L, reopened.getLoadState().getExpectedTotalBytes());
        mDelegate = new Delegate(GUID);
        reopened.setLoadDelegate(mDelegate);
        assertTrue(reopened.isDownloadContinuable());
        reopened.continueDownload(null, null);
        waitUntil("load", () -> mDelegate.events.contains("succeeded") || mDelegate.error != null);
        assertNull(mDelegate.error);
        // A fresh download reports "response false 0"; a continued one must report true with the
        // byte offset it stopped at, and the server must have seen a range request starting there.
        assertTrue(mDelegate.events.contains("response true " + stoppedAt));
        assertEquals(stoppedAt, IssueService.lastRangeStart());
        // page-5.jpg is the last of the five pages, so extraction finished after the continued
        // download.
        assertTrue(new File(mDir, "contents-1/pages/page-5.jpg").isFile());
    }

    @Test public void aWrongKeyFailsTheLoadInsteadOfGivingBadPages() throws Exception {
        // The delegate hands out the archive key of a different issue, so metadata decrypts but
        // the archive doesn't.
        mDelegate.archiveKeyOf = "another-issue";
        LibraryIssue libraryIssue = startDownload();
        // The wait accepts success as well, so a wrongly succeeding load fails on the assertions
        // below instead of timing out.
        waitUntil("failure", () -> mDelegate.error != null || mDelegate.events.contains("succeeded"));
        assertNotNull(mDelegate.error);
        assertFalse("an archive that doesn't decrypt is not reported downloaded", mDelegate.events.contains("completed"));
        assertFalse(libraryIssue.isReadyToBePreparedForPresentation());
        assertFalse(new File(mDir, "contents-1/pages").exists());

        // Metadata that doesn't decrypt fails the load with an error as well
        Delegate other = new Delegate(GUID);
        other.encryptedKey = IssueKeys.encryptedIssueKeyHex("another-issue", ReaderTestIssues.APP_KEY, IssueKeys.issueIvHex(GUID));
        ReaderTestIssues.startDownload(GUID, "issue-2", new File(mApp.getFilesDir(), "issues/issue-2"), other);
        waitUntil("metadata failure", () -> other.events.contains("failed") || other.events.contains("started"));
        // Failure must be the only event, so the load stops before the download is reported
        // started.
        assertEquals("[failed]", other.events.toString());
        assertNotNull(other.error);
    }

    @Test public void processingCutShortContinuesFromTheCheckpoint() throws Exception {
        downloadAndProcess();
        // As if the app had stopped before processing finished
        File stateFile = new File(mDir, "state.json");
        JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
        // Marks processing unfinished and removes its output, as if the app had stopped before
        // processing ended.
        Files.write(stateFile.toPath(), state.put("isDoneProcessing", false).toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(mDir, "issue-1.json").delete());
        File thumbnail = new File(mDir, "contents-1/thumbnails/0-1-0.jpg");
        // A last-modified time of 1000 ms marks the thumbnail; if processing rewrote it, the time
        // would change.
        assertTrue(thumbnail.setLastModified(1000));

        LibraryIssue reopened = reopen();
        mDelegate = new Delegate(GUID);
        reopened.setLoadDelegate(mDelegate);
        assertTrue(reopened.isProcessingContinuable());
        reopened.continueProcessing();
        waitUntil("processing", () -> mDelegate.events.contains("succeeded") || mDelegate.error != null);
        waitUntil("issue json", () -> new File(mDir, "issue-1.json").exists());
        assertEquals("thumbnails made before are kept", 1000, thumbnail.lastModified());
        // Preparing the issue reopened after continued processing must work as after an
        // uninterrupted run.
        prepare(reopen());
    }

    @Test public void deletingAnIssueRemovesItsFolder() throws Exception {
        LibraryIssue libraryIssue = downloadAndProcess();
        assertTrue(mDir.isDirectory());
        // Deletion removes the whole issue folder, not only its contents.
        Maggio.getInstance().deleteLibraryIssue(libraryIssue);
        assertFalse(mDir.exists());
    }
}
