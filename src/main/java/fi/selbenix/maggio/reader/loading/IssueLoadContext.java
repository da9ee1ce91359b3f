/*
 * Runs the load of one issue as a chain of steps, each of which starts the next on success.
 * startDownload downloads the metadata, saves it and sets up the issue. continueDownload instead
 * parses metadata saved earlier, and both go on to download and unzip the archive and then process
 * the issue. continueProcessing starts at that processing step, from the JSON checkpoint or the
 * saved XML. Processing loads the ads and then hands one rule-engine operation to each page
 * orientation still to be done, counting the pending operations down to "ready to be opened" and
 * then to finishing. The mStopped flag, set by success, failure or cancel, makes every late
 * callback do nothing.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.model.XMLParsingException;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipException;

/**
 * Takes one issue from its URLs to a processed issue: downloads and saves the metadata XML,
 * downloads the archive (resuming a partial file), decrypts and unzips it, loads the issue's ads
 * and makes the page thumbnails through the RuleEngine, keeping a checkpoint of the issue as JSON.
 * It is driven from the main thread and calls its listener on the main thread only; file work
 * runs on the file-system executor.
 */
public class IssueLoadContext {
    public interface Listener {
        void issueLoadContextLoadSucceeded(IssueLoadContext loadContext);
        void issueLoadContextReceivedResponse(IssueLoadContext loadContext, boolean downloadResumed, long downloadedBytesBeforeResume);
        void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext loadContext, long requiredArchiveDownloadSize);
        void issueLoadContextProgressedDownload(IssueLoadContext loadContext, long bytes, long expectedTotalBytes);
        void issueLoadContextStartedDownload(IssueLoadContext loadContext);
        void issueLoadContextDownloadComplete(IssueLoadContext loadContext);
        void issueLoadContextFinishedExtracting(IssueLoadContext loadContext);
        void issueLoadContextIssueReadyToBeOpened(IssueLoadContext loadContext, Issue issue);
        /**
         * Asked once for the metadata and once for the archive when a start method begins, but
         * only for the parts that need processing.
         */
        DataProcessor issueLoadContextDataProcessor(IssueLoadContext loadContext, boolean isMetadata);
        void issueLoadContextProgressedProcessing(IssueLoadContext loadContext, float progress);
        void issueLoadContextMetadataDownloaded(IssueLoadContext loadContext);
        void issueLoadContextFinishedProcessing(IssueLoadContext loadContext, Issue issue, byte[] issueJson, boolean hasUnprocessedAdPages);
        void issueLoadContextLoadCancelled(IssueLoadContext loadContext);
        void issueLoadContextLoadFailed(IssueLoadContext loadContext, Exception error);
    }

    /**
     * The archive is saved under this name inside the download directory.
     */
    private static final String ARCHIVE_FILE_NAME = "archive";
    /**
     * A subdirectory of the extraction directory, also used as the prefix of each thumbnail's file
     * path.
     */
    private static final String THUMBNAIL_DIRECTORY = "thumbnails";

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final RuleEngine mRuleEngine;
    private final AdManager mAdManager;
    private final IUrlDownloadQueue mDownloadQueue;
    private final Executor mFileSystemExecutor;
    private final String mIssueID;
    private final URL mArchiveURL;
    private final long mArchiveSize;
    private final boolean mArchiveNeedsProcessing;
    private final URL mMetadataURL;
    private final long mMetadataSize;
    private final boolean mMetadataNeedsProcessing;
    private final File mMetadataXmlFile;
    private final File mPartialIssueJsonFile;
    private final File mDownloadDir;
    private final File mExtractionDir;
    private final File mAdsDir;
    private final CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    private Listener mListener;
    /**
     * Set once the load has succeeded, failed or been cancelled; nothing is reported after that.
     */
    private boolean mStopped;
    /**
     * Null when the metadata needs no processing.
     */
    private DataProcessor mMetadataProcessor;
    /**
     * Null when the archive needs no processing, and then it is unzipped as downloaded.
     */
    private DataProcessor mArchiveProcessor;
    private MetadataDownload mMetadataDownload;
    private IssueDownload mIssueDownload;
    private AdLoader mAdLoader;
    private Issue mIssue;
    /**
     * Filled in a single processThumbnails run; operationEnded measures progress against its size.
     */
    private final ArrayList<Operation> mOperations = new ArrayList<>();
    /**
     * Counts down to 0, when processing finishes.
     */
    private int mPendingOperations;
    /**
     * Counts down to 0, when the issue is reported ready to be opened.
     */
    private int mPendingRequiredOperations;
    /**
     * Makes sure the ready-to-open report and mandatoryPagesProcessed happen at most once.
     */
    private boolean mReadyToBeOpenedSent;
    /**
     * Set when an ad failed to load, an ad page was skipped or an operation that isn't required
     * failed; it is passed on with the finished issue.
     */
    private boolean mHasUnprocessedAdPages;

    IssueLoadContext(RuleEngine ruleEngine, AdManager adManager, IUrlDownloadQueue downloadQueue, Executor fileSystemExecutor,
                     String issueID, URL archiveURL, long archiveSize, boolean archiveNeedsProcessing, URL metadataURL,
                     long metadataSize, boolean metadataNeedsProcessing, File metadataXmlFile, File partialIssueJsonFile,
                     File downloadDir, File extractionDir, File adsDir,
                     CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mIssueID = issueID;
        mArchiveURL = archiveURL;
        mArchiveSize = archiveSize;
        mArchiveNeedsProcessing = archiveNeedsProcessing;
        mMetadataURL = metadataURL;
        mMetadataSize = metadataSize;
        mMetadataNeedsProcessing = metadataNeedsProcessing;
        mMetadataXmlFile = metadataXmlFile;
        mPartialIssueJsonFile = partialIssueJsonFile;
        mDownloadDir = downloadDir;
        mExtractionDir = extractionDir;
        mAdsDir = adsDir;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Downloads the metadata and the archive from the start.
     */
    public void startDownload(String username, String password) {
        start(username, password, false);
    }

    /**
     * Goes on from what an earlier run left on disk: the saved metadata and the partial archive.
     */
    public void continueDownload(String username, String password) {
        start(username, password, true);
    }

    /**
     * Processes an issue whose archive is already extracted, from the checkpoint when there is one.
     */
    public void continueProcessing() {
        Assertions.assertMainThread();
        mRuleEngine.downloadBegan(mIssueID);
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Issue issue = null;
                Exception error = null;
                try {
                    // The checkpoint is preferred over the XML, so thumbnails and processed flags
                    // saved by an earlier run are kept and those orientations are skipped.
                    issue = mPartialIssueJsonFile.exists() ? Issue.loadIssue(mPartialIssueJsonFile) : parseMetadataFile();
                } catch (Exception e) {
                    error = e;
                }
                final Issue finalIssue = issue;
                final Exception finalError = error;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            fail(new Exception(finalError));
                        } else if (setUpIssue(finalIssue)) {
                            processIssue();
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        Assertions.assertMainThread();
        // Cancelling after success, failure or an earlier cancel does nothing, and the listener
        // hears nothing.
        if (!mStopped) {
            stop();
            if (mListener != null) {
                mListener.issueLoadContextLoadCancelled(this);
            }
        }
    }

    // ------------------------------------------------------
    // Metadata
    // ------------------------------------------------------

    private void start(final String username, final String password, boolean resume) {
        Assertions.assertMainThread();
        try {
            // The listener must already be set; a processor that can't be made fails the load in a
            // later main-thread post, so the failure arrives after start has returned.
            mMetadataProcessor = mMetadataNeedsProcessing ? mListener.issueLoadContextDataProcessor(this, true) : null;
            mArchiveProcessor = mArchiveNeedsProcessing ? mListener.issueLoadContextDataProcessor(this, false) : null;
        } catch (RuntimeException e) {
            failLater(e);
            return;
        }
        mRuleEngine.downloadBegan(mIssueID);

        // Only a resume with a saved XML file skips the metadata download; without that file a
        // resume downloads the metadata again.
        if (resume && mMetadataXmlFile.exists()) {
            mFileSystemExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Issue issue = parseMetadataFile();
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (setUpIssue(issue)) {
                                    downloadArchive(username, password);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Parsing runs on the file-system executor, so its failure is posted to
                        // the main thread.
                        failLater(new Exception(e));
                    }
                }
            });
        } else {
            downloadMetadata(username, password);
        }
    }

    private void downloadMetadata(final String username, final String password) {
        mMetadataDownload = new MetadataDownload(mDownloadQueue, mFileSystemExecutor);
        mMetadataDownload.setListener(new MetadataDownload.Listener() {
            @Override
            public void metadataDownloadDidStart(MetadataDownload source) {
            }

            @Override
            public void metadataDownloadProgressed(MetadataDownload source, long totalReceived, long expectedLength) {
            }

            @Override
            public void metadataDownloadDidSucceed(MetadataDownload source, final byte[] metadataXMLData, final Issue resultIssue) {
                if (mStopped) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The XML is written before the issue is set up, so a later
                        // continueDownload can parse it instead of downloading it again.
                        if (!Helpers.saveBytesToDisk(mMetadataXmlFile, metadataXMLData)) {
                            failLater(new IOException("Saving '" + mMetadataXmlFile + "' failed"));
                            return;
                        }
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mStopped) {
                                    // The metadata is reported as downloaded before the issue is
                                    // set up and the archive download starts.
                                    mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);
                                    if (setUpIssue(resultIssue)) {
                                        downloadArchive(username, password);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void metadataDownloadDidFailWithError(MetadataDownload source, Exception error) {
                fail(error);
            }

            @Override
            public DataProcessor metadataDownloadDataProcessor(MetadataDownload source) {
                // Handed to the metadata download so that it can process the bytes it receives.
                return mMetadataProcessor;
            }
        });
        mMetadataDownload.startDownload(mMetadataURL, mMetadataSize, username, password);
    }

    private Issue parseMetadataFile() throws IOException, XMLParsingException {
        InputStream in = new FileInputStream(mMetadataXmlFile);
        try {
            Issue issue = new IssueXMLParser().parse(in);
            // A parser result of null is turned into an error, so callers always get an issue or
            // an exception.
            if (issue == null) {
                throw new XMLParsingException("Saved metadata XML is not a valid issue");
            }
            return issue;
        } finally {
            in.close();
        }
    }

    /**
     * The issue gets its library id and its paths on this device. Returns false when stopped.
     */
    private boolean setUpIssue(Issue issue) {
        if (mStopped) {
            return false;
        }
        mIssue = issue;
        // Gives the parsed issue its library id and points its file paths at this device's
        // extraction and ads directories.
        issue.setID(mIssueID);
        issue.setIssueBasePath(mExtractionDir);
        issue.setAdsContainerPath(mAdsDir);
        return true;
    }

    // ------------------------------------------------------
    // Archive
    // ------------------------------------------------------

    private void downloadArchive(String username, String password) {
        mDownloadDir.mkdirs();
        final File archiveFile = new File(mDownloadDir, ARCHIVE_FILE_NAME);

        mIssueDownload = new IssueDownload(mDownloadQueue, mFileSystemExecutor);
        mIssueDownload.setListener(new IssueDownload.Listener() {
            @Override
            public void issueDownloadDidSucceed(IssueDownload source) {
                if (!mStopped) {
                    extractArchive(archiveFile);
                }
            }

            @Override
            public void issueDownloadDidFailWithError(IssueDownload source, Exception error) {
                fail(error);
            }

            @Override
            public void issueDownloadDidStart(IssueDownload source) {
                if (!mStopped) {
                    mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
                }
            }

            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload source, long requiredContentLength) {
                if (!mStopped) {
                    mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, requiredContentLength);
                }
            }

            @Override
            public void issueDownloadReceivedResponse(IssueDownload source, boolean resumedDownload, long previouslyDownloadedLength) {
                if (!mStopped) {
                    mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, resumedDownload, previouslyDownloadedLength);
                }
            }

            @Override
            public void issueDownloadBytesReceived(IssueDownload source, final long totalBytesReceived, final long expectedLength) {
                // Progress may arrive off the main thread, so it is moved there before the stopped
                // check.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mStopped) {
                            mListener.issueLoadContextProgressedDownload(IssueLoadContext.this, totalBytesReceived, expectedLength);
                        }
                    }
                });
            }

            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload source) {
                if (!mStopped) {
                    // A partial archive file that was processed is resumed from where it ended.
                    mIssueDownload.continueDownload();
                }
            }
        });
        // A size that isn't known is taken from the server's answer.
        mIssueDownload.configure(mArchiveURL, archiveFile, mArchiveSize > 0 ? mArchiveSize : -1, username, password);
        // When there is no existing file to process, the download starts at once.
        if (!mIssueDownload.startProcessingExistingFile()) {
            mIssueDownload.startDownload();
        }
    }

    private void extractArchive(final File archiveFile) {
        // Read on the main thread before the file work is handed to the executor.
        final DataProcessor processor = mArchiveProcessor;
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    unzip(archiveFile, processor);
                } catch (Exception e) {
                    Log.error("Extracting '" + archiveFile + "' failed", e);
                    failLater(new Exception(e));
                    return;
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mStopped) {
                            // Both the download-complete report and the extraction report are sent
                            // only after the unzip has succeeded.
                            mListener.issueLoadContextDownloadComplete(IssueLoadContext.this);
                            mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);
                            processIssue();
                        }
                    }
                });
            }
        });
    }

    /**
     * Unzips the (decrypted) archive into the extraction directory, replacing what an earlier run
     * left there. An archive that yields no file (e.g. decrypted with a wrong key) is an error.
     */
    private void unzip(File archiveFile, DataProcessor processor) throws IOException {
        // Clearing the directory first means no file from an earlier run is mixed with the new
        // extraction.
        Helpers.deleteDirectory(mExtractionDir);
        mExtractionDir.mkdirs();

        InputStream in = new BufferedInputStream(new FileInputStream(archiveFile));
        try {
            if (processor != null) {
                in = processor.processStream(in);
            }
            if (Helpers.unzip(in, mExtractionDir) == 0) {
                throw new ZipException("Issue archive holds no files");
            }
        } finally {
            // Closing the outermost stream also closes the file under it.
            in.close();
        }
    }

    // ------------------------------------------------------
    // Processing
    // ------------------------------------------------------

    /**
     * Loads the issue's ads first, as the thumbnails of ad pages are drawn from them.
     */
    private void processIssue() {
        ArrayList<String> adIdentifiers = mIssue.getAdIdentifiers();
        // An issue without ads, or a load without an ad manager, goes straight to thumbnails.
        if (adIdentifiers.isEmpty() || mAdManager == null) {
            processThumbnails();
            return;
        }

        mAdsDir.mkdirs();
        mAdLoader = new AdLoader(mAdManager);
        mAdLoader.prepareForLoadingAds(mAdsDir);
        for (String identifier : adIdentifiers) {
            AdInfo adInfo = mIssue.getAdInfos().get(identifier);
            // Each ad is queued with the package URL and the size from the issue's ad info for
            // that identifier.
            mAdLoader.queueAd(identifier, adInfo.getPackageURL(), adInfo.getByteSize());
        }
        mAdLoader.setListener(new AdLoader.Listener() {
            @Override
            public void onFinished(AdLoader self, boolean anyAdFailed) {
                if (!mStopped) {
                    mAdLoader = null;
                    // ORed in, so an ad page marked unprocessed before this is not cleared.
                    mHasUnprocessedAdPages |= anyAdFailed;
                    processThumbnails();
                }
            }

            @Override
            public void onAdLoaded(AdLoader self, String adIdentifier) {
                // Marks every page that shows this ad, so processThumbnails does not skip those
                // pages.
                for (Page page : mIssue.getPages()) {
                    if (adIdentifier.equals(page.getAdID())) {
                        page.setAdLoaded(true);
                    }
                }
            }

            @Override
            public void onAdLoadFailed(AdLoader self, String adIdentifier) {
            }

            @Override
            public void onDownloadProgress(AdLoader self, long downloadedBytes, long expectedTotal) {
            }
        });
        mAdLoader.startLoading();
    }

    /**
     * Gives each page orientation its thumbnails (one for each size the page is shown at, from
     * Spread.allImageSizes) and queues an operation for each orientation not yet processed. Ad
     * pages whose ad didn't load are left for a later run.
     */
    private void processThumbnails() {
        new File(mExtractionDir, THUMBNAIL_DIRECTORY).mkdirs();

        for (Page page : mIssue.getPages()) {
            if (page.isAdPage() && !page.isAdLoaded()) {
                mHasUnprocessedAdPages = true;
                continue;
            }
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                // Thumbnails are made only when an orientation has none, as for an issue fresh
                // from the XML; one from the checkpoint keeps the ones it has.
                if (pageOrientation.getThumbnails() == null || pageOrientation.getThumbnails().isEmpty()) {
                    pageOrientation.setThumbnails(makeThumbnails(page, pageOrientation.getOrientation()));
                }
                // Orientations already processed, for example by an earlier run saved in the
                // checkpoint, get no new operation.
                if (!pageOrientation.areThumbnailsProcessed()) {
                    mOperations.add(new PageOrientationProcessOperation(pageOrientation));
                }
            }
        }

        // Example: 10 operations of which 3 are required give 10 pending and 3 required; the issue
        // is ready to be opened once those 3 end, and finished once all 10 end.
        mPendingOperations = mOperations.size();
        for (Operation operation : mOperations) {
            if (operation.isRequired()) {
                mPendingRequiredOperations++;
            }
        }
        if (mPendingRequiredOperations == 0) {
            // With no required operation, the issue is reported ready before any operation runs.
            sendReadyToBeOpened();
        }
        if (mOperations.isEmpty()) {
            // With nothing to do, the load finishes without telling the rule engine that
            // processing began.
            finishProcessing();
            return;
        }

        // m2017 pages are drawn natively with the issue's common bitmap store, which the rendering
        // lifecycle loads once it knows the store and the processing begins.
        if (mIssue.isM2017Variant()) {
            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
        }
        mRuleEngine.processingBegan(mIssueID);
        Operation.Listener operationListener = new Operation.Listener() {
            @Override
            public void operationDidFinish(final Operation operation, Object result) {
                // Operation callbacks are moved to the main thread, so the counters are changed
                // only there.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        operationEnded(operation, null);
                    }
                });
            }

            @Override
            public void operationDidFailWithError(final Operation operation, final Exception error) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        operationEnded(operation, error);
                    }
                });
            }
        };
        for (Operation operation : mOperations) {
            operation.setListener(operationListener);
            // The rule engine runs the operations; each reports back through the shared listener.
            mRuleEngine.addOperation(operation);
        }
    }

    private ArrayList<Thumbnail> makeThumbnails(Page page, Issue.Orientation orientation) {
        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        // One thumbnail for each size, with paths such as "thumbnails/7-o-0.jpg" for page 7,
        // orientation number o and size 0.
        ArrayList<Size> sizes = page.getSpread().allImageSizes(page, orientation);
        for (int i = 0; i < sizes.size(); i++) {
            PageFileReference fileReference = new PageFileReference();
            fileReference.setType(PageFileReference.PageFileReferenceType.JPEG);
            fileReference.setFilePath(THUMBNAIL_DIRECTORY + "/" + page.getIndexInIssue() + "-" + orientation.toInt() + "-" + i + ".jpg");
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setFileReference(fileReference);
            thumbnail.setSize(sizes.get(i));
            thumbnails.add(thumbnail);
        }
        return thumbnails;
    }

    private void operationEnded(Operation operation, Exception error) {
        // Operations that end after a cancel or a failure are ignored.
        if (mStopped) {
            return;
        }
        mPendingOperations--;
        if (operation.isRequired()) {
            mPendingRequiredOperations--;
        }
        if (error != null) {
            Log.error("Processing " + operation + " failed", error);
            // A required operation that fails fails the whole load; any other failure only marks
            // the issue as having unprocessed pages.
            if (operation.isRequired()) {
                fail(error);
                return;
            }
            mHasUnprocessedAdPages = true;
        }

        // Example: 4 operations with 1 still pending report progress 1 - 1/4 = 0.75.
        mListener.issueLoadContextProgressedProcessing(this, 1f - (float) mPendingOperations / mOperations.size());
        // Saved after each operation, so continueProcessing can go on from the orientations
        // already done.
        saveCheckpoint(mIssue.jsonRepresentation().toString().getBytes(StandardCharsets.UTF_8));

        if (mPendingRequiredOperations == 0) {
            sendReadyToBeOpened();
        }
        if (mPendingOperations == 0) {
            finishProcessing();
        }
    }

    private void sendReadyToBeOpened() {
        if (!mReadyToBeOpenedSent) {
            mReadyToBeOpenedSent = true;
            mRuleEngine.mandatoryPagesProcessed(mIssueID);
            mListener.issueLoadContextIssueReadyToBeOpened(this, mIssue);
        }
    }

    private void finishProcessing() {
        final byte[] issueJson = mIssue.jsonRepresentation().toString().getBytes(StandardCharsets.UTF_8);
        // The final state is saved before the load is marked stopped, so later cancel or operation
        // callbacks do nothing.
        saveCheckpoint(issueJson);
        mStopped = true;
        mRuleEngine.downloadDidEnd(mIssueID);
        mListener.issueLoadContextFinishedProcessing(this, mIssue, issueJson, mHasUnprocessedAdPages);
        // The finished issue is reported first and success second.
        mListener.issueLoadContextLoadSucceeded(this);
    }

    private void saveCheckpoint(final byte[] issueJson) {
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Written on the file-system executor, off the main thread; the result of the save
                // is not checked.
                Helpers.saveBytesToDisk(mPartialIssueJsonFile, issueJson);
            }
        });
    }

    // ------------------------------------------------------
    // Helpers
    // ------------------------------------------------------

    /**
     * Stops every part of the load; queued operations are dropped.
     */
    private void stop() {
        // Set first, so that callbacks arriving while the parts are cancelled are ignored.
        mStopped = true;
        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
        }
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }
        if (mAdLoader != null) {
            mAdLoader.cancel();
            mAdLoader = null;
        }
        for (Operation operation : mOperations) {
            operation.cancel();
        }
        // The rule engine hears that the download ended on cancel and failure as well.
        mRuleEngine.downloadDidEnd(mIssueID);
    }

    private void fail(Exception error) {
        Assertions.assertMainThread();
        // Only the first failure is reported; later ones, and any after success or cancel, are
        // dropped.
        if (!mStopped) {
            stop();
            mListener.issueLoadContextLoadFailed(this, error);
        }
    }

    private void failLater(final Exception error) {
        // Can be called from any thread; the failure is always handled in a later main-thread
        // post.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                fail(error);
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs at once on the main thread and is posted otherwise, so the order of calls on the
        // main thread is kept.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainThreadHandler.post(runnable);
        }
    }
}
