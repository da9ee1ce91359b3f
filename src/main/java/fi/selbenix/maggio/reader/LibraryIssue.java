/*
 * Manages one issue's files under a base directory: downloading and extracting its archive,
 * processing it through an IssueLoadContext built by the Factory, saving progress to state.json,
 * and building the Issue and IssueViewModel used to open the reading activity. Two LoadState
 * copies are kept. The executor writes mInternalState and saves it to disk, while public queries
 * read mExternalState, which is updated in runnables posted to mCallbackHandler. Most load-context
 * events make two hops (executor, then handler) and re-check at each hop that the context is still
 * current and the instance isn't invalidated, so events from a cancelled or replaced load are
 * dropped. Typical order: construct, optionally loadMetadata, start or continue a load, then
 * startPreparingForPresentation, then intentForReadingActivity.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.SpeedTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LibraryIssue represents a single issue in the library.
 *
 * LibraryIssue is used in two states, prepared and unprepared. When unprepared, the library issue is
 * used for managing the download and processing of an Issue.  When ready, it is ready for the user
 * to read/view. You can tell the difference by invoking
 * {@link #isPreparedForPresentation()}.
 */
public class LibraryIssue
{
    /**
     * LoadState tells the {@link LibraryIssue} load state. Status can be queried by
     * {@link LibraryIssue#getLoadState()}.
     */
    public static class LoadState
    {
        /**
         * Coarse phase of a load. isLoading treats INITIALIZED and INVALID as idle, and
         * startDownload, continueDownload and continueProcessing all require INITIALIZED before
         * they run.
         */
        protected enum State
        {
            INVALID,
            INITIALIZED,
            DOWNLOADING,
            PROCESSING,
            PROCESSED
        }

        /**
         * Set from the done flags by updateStateAfterEvent and loadMetadata, and directly by the
         * start methods, cancel and the load-failure and load-success callbacks.
         */
        private State mState;
        /**
         * Stays 0 until startDownload or loadMetadata sets it. It names issue-N.json,
         * metadata-N.xml and partial_issue-N.json, and a value of 0 is one of the conditions
         * isDownloadStartable uses to recognise a fresh issue.
         */
        private int mMetadataVersion;
        /**
         * Names the extraction directory contents-N. While it is 0, getExtractionDirectory returns
         * null, which keeps isReadyToBePreparedForPresentation false.
         */
        private int mArchiveVersion;
        private boolean mIsDoneDownloading;
        private boolean mIsDoneExtracting;
        private boolean mIsDoneProcessing;
        /**
         * Passed through from processing-progress events. cleanupDownload resets it to 0 when a
         * load ends.
         */
        private float mProcessingProgress;
        private boolean mHasDownloadBegun;
        /**
         * Byte count reported by the load context when its response arrives; cleanupDownload
         * resets it to 0.
         */
        private long mBytesDownloadedBeforeResume;
        /**
         * Replaced, not accumulated, by each progress event's byte count.
         */
        private long mTotalBytesDownloaded;
        /**
         * Set to -1 by cleanupDownload. A value of 0 or less counts as unknown and is filled from
         * the archive size when the required size arrives.
         */
        private long mExpectedTotalBytes;
        private long mArchiveDownloadSize;
        private long mMetadataDownloadSize;
        /**
         * Lets isReadyToBePreparedForPresentation return true while the state is still PROCESSING,
         * so reading can begin before processing ends.
         */
        private boolean mAreMandatoryPagesProcessed;
        /**
         * Keeps isProcessingContinuable true after processing has finished, so another processing
         * run can be started.
         */
        private boolean mHasUnprocessedAdPages;
        /**
         * Set to -1 by the constructor. Stays -1 until a SpeedTracker exists to measure a speed.
         */
        private float mCurrentDownloadSpeed;
        
        /**
         * Copies every field by hand into a new LoadState. All fields are primitives or an enum,
         * so the copy shares no mutable data with the original; the start methods use it to seed
         * mInternalState. A field added to LoadState must also be added here and in toString.
         */
        @Override
        protected Object clone()
        {
            LoadState copy = new LoadState();
            copy.mState = mState;
            copy.mMetadataVersion = mMetadataVersion;
            copy.mArchiveVersion = mArchiveVersion;
            copy.mIsDoneDownloading = mIsDoneDownloading;
            copy.mIsDoneExtracting = mIsDoneExtracting;
            copy.mIsDoneProcessing = mIsDoneProcessing;
            copy.mProcessingProgress = mProcessingProgress;
            copy.mHasDownloadBegun = mHasDownloadBegun;
            copy.mBytesDownloadedBeforeResume = mBytesDownloadedBeforeResume;
            copy.mTotalBytesDownloaded = mTotalBytesDownloaded;
            copy.mExpectedTotalBytes = mExpectedTotalBytes;
            copy.mArchiveDownloadSize = mArchiveDownloadSize;
            copy.mMetadataDownloadSize = mMetadataDownloadSize;
            copy.mAreMandatoryPagesProcessed = mAreMandatoryPagesProcessed;
            copy.mHasUnprocessedAdPages = mHasUnprocessedAdPages;
            copy.mCurrentDownloadSpeed = mCurrentDownloadSpeed;
            return copy;
        }

        /**
         * Protected, so callers outside the class read progress through the flag and byte getters
         * instead.
         */
        protected State getState()
        {
            return mState;
        }
        
        /**
         * The setters are package-private so only this package changes load state; the getters are
         * public for UI callers.
         */
        void setState(State state)
        {
            mState = state;
        }

        public int getMetadataVersion()
        {
            return mMetadataVersion;
        }

        void setMetadataVersion(int metadataVersion)
        {
            mMetadataVersion = metadataVersion;
        }

        public int getArchiveVersion()
        {
            return mArchiveVersion;
        }

        void setArchiveVersion(int archiveVersion)
        {
            mArchiveVersion = archiveVersion;
        }

        public boolean isDoneDownloading()
        {
            return mIsDoneDownloading;
        }

        void setDoneDownloading(boolean isDoneDownloading)
        {
            mIsDoneDownloading = isDoneDownloading;
        }

        public boolean isDoneExtracting()
        {
            return mIsDoneExtracting;
        }

        void setDoneExtracting(boolean isDoneExtracting)
        {
            mIsDoneExtracting = isDoneExtracting;
        }

        public boolean isDoneProcessing()
        {
            return mIsDoneProcessing;
        }

        void setDoneProcessing(boolean isDoneProcessing)
        {
            mIsDoneProcessing = isDoneProcessing;
        }

        public float getProcessingProgress()
        {
            return mProcessingProgress;
        }

        void setProcessingProgress(float processingProgress)
        {
            mProcessingProgress = processingProgress;
        }

        public boolean hasDownloadBegun()
        {
            return mHasDownloadBegun;
        }

        void setHasDownloadBegun(boolean hasDownloadBegun)
        {
            mHasDownloadBegun = hasDownloadBegun;
        }

        public long getBytesDownloadedBeforeResume()
        {
            return mBytesDownloadedBeforeResume;
        }

        void setBytesDownloadedBeforeResume(long bytesDownloadedBeforeResume)
        {
            mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
        }

        public long getTotalBytesDownloaded()
        {
            return mTotalBytesDownloaded;
        }

        void setTotalBytesDownloaded(long totalBytesDownloaded)
        {
            mTotalBytesDownloaded = totalBytesDownloaded;
        }

        public long getExpectedTotalBytes()
        {
            return mExpectedTotalBytes;
        }

        void setExpectedTotalBytes(long expectedTotalBytes)
        {
            mExpectedTotalBytes = expectedTotalBytes;
        }

        public long getArchiveDownloadSize()
        {
            return mArchiveDownloadSize;
        }

        void setArchiveDownloadSize(long archiveDownloadSize)
        {
            mArchiveDownloadSize = archiveDownloadSize;
        }

        public long getMetadataDownloadSize()
        {
            return mMetadataDownloadSize;
        }

        void setMetadataDownloadSize(long metadataDownloadSize)
        {
            mMetadataDownloadSize = metadataDownloadSize;
        }
        
        boolean areMandatoryPagesProcessed()
        {
            return mAreMandatoryPagesProcessed;
        }
        
        void setMandatoryPagesProcessed(boolean areMandatoryPagesProcessed)
        {
            mAreMandatoryPagesProcessed = areMandatoryPagesProcessed;
        }
        
        boolean hasUnprocessedAdPages()
        {
            return mHasUnprocessedAdPages;
        }

        void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages)
        {
            mHasUnprocessedAdPages = hasUnprocessedAdPages;
        }
        
        public float getCurrentDownloadSpeed()
        {
            return mCurrentDownloadSpeed;
        }
        
        void setCurrentDownloadSpeed(float currentDownloadSpeed)
        {
            mCurrentDownloadSpeed = currentDownloadSpeed;
        }

        /**
         * Debug text listing every field; LibraryIssue.toString embeds it for both state copies.
         */
        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("LoadState{");
            sb.append("mState=").append(mState);
            sb.append(", mMetadataVersion=").append(mMetadataVersion);
            sb.append(", mArchiveVersion=").append(mArchiveVersion);
            sb.append(", mIsDoneDownloading=").append(mIsDoneDownloading);
            sb.append(", mIsDoneExtracting=").append(mIsDoneExtracting);
            sb.append(", mIsDoneProcessing=").append(mIsDoneProcessing);
            sb.append(", mProcessingProgress=").append(mProcessingProgress);
            sb.append(", mHasDownloadBegun=").append(mHasDownloadBegun);
            sb.append(", mBytesDownloadedBeforeResume=").append(mBytesDownloadedBeforeResume);
            sb.append(", mTotalBytesDownloaded=").append(mTotalBytesDownloaded);
            sb.append(", mExpectedTotalBytes=").append(mExpectedTotalBytes);
            sb.append(", mArchiveDownloadSize=").append(mArchiveDownloadSize);
            sb.append(", mMetadataDownloadSize=").append(mMetadataDownloadSize);
            sb.append(", mAreMandatoryPagesProcessed=").append(mAreMandatoryPagesProcessed);
            sb.append(", mHasUnprocessedAdPages=").append(mHasUnprocessedAdPages);
            sb.append(", mCurrentDownloadSpeed=").append(mCurrentDownloadSpeed);
            sb.append('}');
            return sb.toString();
        }
    }
    
    /**
     * Load callbacks reach the delegate through the post helpers, which run on the handler thread
     * or on the load-failure callback's thread. The exception is dataProcessorForLibraryIssue,
     * which is called synchronously on whatever thread the load context asks from. After
     * invalidate, no callbacks are delivered.
     */
    public interface LoadDelegate
    {
        /**
         * A null delegate means no DataProcessor is supplied, and the load context receives null.
         */
        DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean metadata);
        void libraryIssueReceivedResponse(LibraryIssue libraryIssue, boolean downloadResumed, long downloadedBytesBeforeResume);
        void libraryIssueLoadSucceeded(LibraryIssue libraryIssue);
        void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue);
        void libraryIssueStartedDownload(LibraryIssue libraryIssue);
        void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long loadedBytes, long totalBytes);
        void libraryIssueDownloadCompleted(LibraryIssue libraryIssue);
        /**
         * Receives the raw required size from the load context, even when a size already known was
         * kept.
         */
        void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long archiveDownloadSize);
        void libraryIssueLoadCancelled(LibraryIssue libraryIssue);
        void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error);
    }

    /**
     * postLibraryIssuePrepared calls one of these two methods once for each pending listener.
     * Which one is chosen depends only on whether mIssue is set at that moment.
     */
    public interface PreparationListener
    {
        void onLibraryIssuePrepared(LibraryIssue libraryIssue);
        void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception error);
    }

    /**
     * Root of every file this class uses: state.json, download, contents-N, issue-N.json,
     * metadata-N.xml, partial_issue-N.json and ads. invalidate sets it to null.
     */
    private File mBasePath;
    /**
     * Runs every disk write and every mInternalState update, off the callback handler's thread.
     */
    private Executor mFileSystemExecutor;
    private Factory mFactory;
    private AdManager mAdManager;
    private String mIssueID;
    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    /**
     * Volatile because executor tasks and handler runnables read it after invalidate sets it on
     * another thread. Each async step re-checks it before touching state.
     */
    private volatile boolean mInvalidated;

    private LoadDelegate mLoadDelegate;
    /**
     * Read by every public query. Written on the handler thread, or directly by the start methods
     * and cancel. invalidate sets it to null.
     */
    private LoadState mExternalState;
    /**
     * Working copy written by executor tasks and serialized by saveState. It is a clone made at
     * the start of each load and is null when no load is running.
     */
    private LoadState mInternalState;
    /**
     * -1 means no custom factor. Otherwise the setter keeps it between 1 and 10.
     */
    private float mCustomMaximumZoomFactor;

    /**
     * Set by issueLoadContextIssueReadyToBeOpened or by onPreparationEnded. Once set,
     * onPreparationEnded keeps it rather than replacing it.
     */
    private Issue mIssue;
    /**
     * new Handler() binds to the looper of the thread that creates it. Posted runnables then run
     * on that thread, and several of them assert it is the main thread.
     */
    private Handler mCallbackHandler;
    /**
     * Non-null only while a load runs. Listener callbacks compare against it by identity, so
     * nulling it (in cancel, cleanupDownload or invalidate) silences the old context.
     */
    private IssueLoadContext mLoadContext;

    /**
     * Both URLs, the variant name and the processing flag come either from startDownload or from
     * state.json through loadState.
     */
    private URL mArchiveURL;
    private URL mMetadataURL;
    private String mVariantName;
    private boolean mDataNeedsProcessing;

    private boolean mIsPreparedForPresentation;
    /**
     * Non-null while a preparation round is underway. Callers arriving in the middle of a round
     * are added here and notified together when the round ends.
     */
    private Set<PreparationListener> mPendingPreparationListeners;

    private IssueViewModel mIssueViewModel;

    /**
     * Checks only issueID, basePath, factory and the executor; adManager and the bitmap listener
     * are not checked here. The instance starts INITIALIZED with speed and zoom at -1, and
     * mInternalState stays null until a load starts.
     */
    LibraryIssue(String issueID, File basePath, AdManager adManager, Factory factory, Executor fileSystemExecutor,
                 CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener)
    {
        if (issueID == null) throw new IllegalArgumentException("issueID must not be null");
        if (basePath == null) throw new IllegalArgumentException("basePath must not be null");
        if (factory == null) throw new IllegalArgumentException("factory must not be null");
        if (fileSystemExecutor == null) throw new IllegalArgumentException("fileSystemExecutor must not be null");

        mIssueID = issueID;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;
        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        mExternalState.setCurrentDownloadSpeed(-1);
        mCustomMaximumZoomFactor = -1;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    /**
     * Derives the phase from the three done flags. Examples: downloaded, extracted and processed
     * gives PROCESSED; downloaded but not processed gives PROCESSING; not downloaded gives
     * DOWNLOADING; downloaded and processed but not extracted also gives DOWNLOADING.
     */
    private static void updateStateAfterEvent(LoadState state)
    {
        if (state.isDoneDownloading() && state.isDoneExtracting() && state.isDoneProcessing()) {
            state.setState(LoadState.State.PROCESSED);
        } else if (state.isDoneDownloading() && !state.isDoneProcessing()) {
            state.setState(LoadState.State.PROCESSING);
        } else if (state.isDoneDownloading() && state.isDoneExtracting()) {
            state.setState(LoadState.State.INITIALIZED);
        } else {
            state.setState(LoadState.State.DOWNLOADING);
        }
    }

    CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener()
    {
        return mCommonBitmapManagerInfoLoadListener;
    }

    File getBasePath()
    {
        return mBasePath;
    }

    public void setLoadDelegate(LoadDelegate delegate)
    {
        mLoadDelegate = delegate;
    }

    /**
     * Returns the live external state object itself, so a caller holding it sees later changes.
     * Returns null once invalidated.
     */
    public LoadState getLoadState()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }
        return mExternalState;
    }

    /**
     * Optional. Sets a custom maximum zoom factor, applied only to the issue associated with this
     * instance of LibraryIssue.
     *
     * @param customMaximumZoomFactor New maximum zoom factor. Values are clamped between 1 and 10.
     */
    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor)
    {
        // Clamping example: 0.5 becomes 1 and 12 becomes 10. The value is only stored here;
        // setCustomMaximumZoomFactorForIssue applies it to the Issue when preparation starts or an
        // intent is built.
        if (customMaximumZoomFactor < 1f) {
            customMaximumZoomFactor = 1f;
        }

        if (customMaximumZoomFactor > 10f) {
            customMaximumZoomFactor = 10f;
        }

        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }
    
    /**
     * True for DOWNLOADING, PROCESSING and PROCESSED. A fully processed issue therefore counts as
     * loading, and the continue checks return false for it.
     */
    public boolean isLoading()
    {
        boolean ret;
        
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            ret = false;
        } else {
            ret = (mExternalState.getState() != LoadState.State.INITIALIZED
                    && mExternalState.getState() != LoadState.State.INVALID);
        }

        return ret;
    }

    /**
     * True only for an untouched issue: idle, no done flags, no download begun, metadata version 0
     * and both URLs null. After loadMetadata restores saved values, this returns false and
     * isDownloadContinuable takes over.
     */
    public boolean isDownloadStartable()
    {
        boolean ret;
        
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            ret = false;
        } else {
            boolean isNotLoading = !isLoading();
            // Despite its name, this is true whenever the download has not completed.
            boolean isNotDownloading = !mExternalState.isDoneDownloading();
            boolean isNotExtracting = !mExternalState.isDoneExtracting();
            boolean missingMetaData = mExternalState.getMetadataVersion() == 0 && mArchiveURL == null && mMetadataURL == null;
            boolean noDownloadTasksExist = !mExternalState.hasDownloadBegun();

            ret = (isNotLoading && isNotDownloading && isNotExtracting && missingMetaData && noDownloadTasksExist);
        }

        return ret;
    }

    /**
     * True for an idle issue whose metadata is known but whose download and extraction are not
     * both done. Example: downloaded but not extracted gives true; downloaded and extracted gives
     * false.
     */
    public boolean isDownloadContinuable()
    {
        boolean ret;
        
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            ret = false;
        } else {
            boolean isNotLoading = !isLoading();
            boolean isNotDownloading = !(mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting());
            boolean metadataExists = mExternalState.getMetadataVersion() > 0 && mArchiveURL != null && mMetadataURL != null;

            ret = (isNotLoading && isNotDownloading && metadataExists);
        }
        
        return ret;
    }

    /**
     * True when download and extraction are done and processing is unfinished or ad pages remain.
     * Example: processing done but hasUnprocessedAdPages set makes missingProcessing true, so
     * processing can run again.
     */
    public boolean isProcessingContinuable()
    {
        boolean ret;
        
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            ret = false;
        } else {
            boolean isNotLoading = !isLoading();
            boolean downloadIsDone = mExternalState.isDoneDownloading();
            boolean extractingIsDone = mExternalState.isDoneExtracting();
            boolean missingProcessing = !(mExternalState.isDoneProcessing() && !mExternalState.hasUnprocessedAdPages());
            boolean metadataExists = mExternalState.getMetadataVersion() > 0 && mArchiveURL != null && mMetadataURL != null;

            ret = (isNotLoading && downloadIsDone && extractingIsDone && missingProcessing && metadataExists);
        }

        return ret;
    }

    /**
     * Checks if the LibraryIssue is ready to be used to present an Issue. Note that
     * if this method returns true, then {@link #isPreparedForPresentation()} may
     * still be false, but in that case, calling {@link #startPreparingForPresentation(PreparationListener)}
     * will begin preparing the Issue object eventually leading to a call to
     * {@link PreparationListener#onLibraryIssuePrepared(LibraryIssue)}.
     *
     * @return boolean indicating if this LibraryIssue is ready to be presented
     */
    public boolean isReadyToBePreparedForPresentation()
    {
        boolean ret;
        
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            ret = false;
        } else {
            // Holds only when the base path exists and the archive version is above 0. The
            // directory's presence on disk is not checked.
            boolean hasMetaData = (getExtractionDirectory() != null);
            boolean isProcessing = (mExternalState.getState() == LoadState.State.PROCESSING);
            boolean mandatoryPagesProcessed = mExternalState.areMandatoryPagesProcessed();
            // Either the mandatory pages are processed while still PROCESSING, or the whole load
            // has reached PROCESSED.
            ret = (hasMetaData && ((isProcessing && mandatoryPagesProcessed) || mExternalState.getState() == LoadState.State.PROCESSED));
        }

        return ret;
    }

    /**
     * Get the intent which can be used to display the Issue to the user. The actual displaying
     * is handled by {@link IssueReadingActivity}.  This method may only be called if
     * {@link #isPreparedForPresentation()} returns true already.
     *
     * @param context Context used to create the intent
     * @param analyticsListener Class that will handle analytics events from within the
     *                          {@link IssueReadingActivity}.  May be null if no analytics events
     *                          desired.
     * @return An intent that can be used to launch the {@link IssueReadingActivity}
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener)
    {
        // Same as the three-argument form, with no error message.
        return intentForReadingActivity(context, analyticsListener, null);
    }

    /**
     * Get the intent which can be used to display the Issue to the user. The actual displaying
     * is handled by {@link IssueReadingActivity}.  This method may only be called if
     * {@link #isPreparedForPresentation()} returns true already.
     *
     * @param context Context used to create the intent
     * @param analyticsListener Class that will handle analytics events from within the
     *                          {@link IssueReadingActivity}.  May be null if no analytics events
     *                          desired.
     * @param errorMessage Optional error message string passed along in the intent.
     * @return An intent that can be used to launch the {@link IssueReadingActivity}
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener, String errorMessage)
    {
        // Returns null when invalidated or when no view model exists. Throws if preparation has
        // not finished.
        Intent ret = null;

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else if (!isPreparedForPresentation()) {
            throw new IllegalStateException("LibraryIssue isn't prepared for presentation");
        } else if (mIssueViewModel == null) {
            Log.error("No IssueViewModel!");
        } else {
            // Applies any stored zoom factor to mIssue before the presentation info is built from
            // the view model.
            setCustomMaximumZoomFactorForIssue();

            Maggio.IssuePresentationInfo presentationInfo = new Maggio.IssuePresentationInfo(mIssueViewModel);
            if (analyticsListener != null) {
                presentationInfo.addAnalyticsListener(analyticsListener);
            }
            // The Maggio singleton stores the presentation info and hands back an identifier; the
            // intent carries only that identifier, not the view model.
            String presentationIdentifier = Maggio.getInstance().insertNewPresentationInfo(presentationInfo);

            ret = new Intent(context, IssueReadingActivity.class);
            ret.putExtra("MaggioReaderIssuePresentationIdentifier", presentationIdentifier);
            // May be null; it is put into the intent as given.
            ret.putExtra("errorMessage", errorMessage);
        }

        return ret;
    }

    /**
     * All three conditions must hold. cancel clears the flag, and a failed preparation leaves
     * mIssue or the view model null.
     */
    public boolean isPreparedForPresentation()
    {
        boolean ret;

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            ret = false;
        } else {
            ret = (mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null);
        }

        return ret;
    }

    public void startPreparingForPresentation(final PreparationListener listener)
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else if (listener == null) {
            throw new IllegalArgumentException("PreparationListener must not be null");
        } else if (!isReadyToBePreparedForPresentation()) {
            throw new IllegalStateException("While issue is being loaded, this method must be called after "
                    + "libraryIssueReadyForPresentationPreparation() has been called");
        } else {
            // Reuses the handler from a start method when one exists, so preparation callbacks run
            // on the same thread as load callbacks.
            if (mCallbackHandler == null) {
                mCallbackHandler = new Handler();
            }

            // Must be read before the set is created. A non-null set means a round is already
            // running, so this caller only joins it. A HashSet notifies a listener added twice
            // only once.
            boolean isPreparing = (mPendingPreparationListeners != null);

            if (mPendingPreparationListeners == null) {
                mPendingPreparationListeners = new HashSet<PreparationListener>();
            }

            mPendingPreparationListeners.add(listener);

            if (!isPreparing) {
                // Already prepared: the result is posted instead of delivered directly, so the
                // listener is never called from inside this method.
                if (isPreparedForPresentation()) {
                    if (mIssue == null) {
                        throw new IllegalStateException("Is prepared, but still doesn't have issue");
                    } else {
                        final Issue issue = mIssue;

                        mCallbackHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onPreparationEnded(issue, null, true);
                            }
                        });
                    }
                } else {
                    // Not prepared yet: load or reuse the Issue off the handler thread.
                    startPreparingIssue();
                }
            }
        }
    }

    /**
     * Reads mIssue on the calling thread. On the executor, it reuses that Issue or loads
     * issue-N.json and points it at the extraction and ads directories. It then posts the result
     * to continuePreparation on the handler. If Issue.loadIssue throws, issue stays null and the
     * wrapped exception is passed on.
     */
    private void startPreparingIssue()
    {
        final Issue existingIssue = mIssue;

        // Only an Issue that already exists receives the factor here. A freshly loaded one gets it
        // when intentForReadingActivity runs.
        setCustomMaximumZoomFactorForIssue();

        mFileSystemExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Issue issue = null;
                Exception error = null;

                if (existingIssue != null) {
                    issue = existingIssue;
                } else {
                    try {
                        issue = Issue.loadIssue(getIssueJSONFile());
                        issue.setIssueBasePath(getExtractionDirectory());
                        issue.setAdsContainerPath(getAdsContainerPath());

                        // Reports the bitmap info for an issue loaded from disk.
                        // onPreparationEnded reports it again for the same issue.
                        if (issue.isM2017Variant()) {
                            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                        }
                    } catch (Exception ex) {
                        error = new Exception(ex);
                        Log.error("Reading existing issue failed", ex);
                    }
                }

                final Issue finalIssue = issue;
                final Exception finalError = error;

                mCallbackHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        continuePreparation(finalIssue, existingIssue, finalError);
                    }
                });
            }
        });
    }

    /**
     * Ends the round unless the issue is PROCESSED and an ad is missing. In that case the state is
     * reset to INITIALIZED, which continueProcessing requires, and processing runs again. The
     * listeners stay pending until the new load reaches ready-to-be-opened or fails. A null issue
     * counts as having all ads, so a read error ends the round as a failure.
     */
    private void continuePreparation(Issue issue, Issue existingIssue, Exception error)
    {
        boolean allAdsLoaded = !isAnyAdMissing(issue);
        boolean alreadyProcessed = (mExternalState.getState() == LoadState.State.PROCESSED);

        if (allAdsLoaded || !alreadyProcessed) {
            onPreparationEnded(issue, error, (existingIssue != null));
        } else {
            // Processed but ads are missing: run processing again.
            mExternalState.setState(LoadState.State.INITIALIZED);
            continueProcessing();
        }
    }

    /**
     * Returns false for a null issue or an empty identifier list. Stops at the first identifier
     * the AdManager reports as not loaded in the ads directory.
     */
    private boolean isAnyAdMissing(Issue issue)
    {
        boolean missingAds = false;

        if (issue != null) {
            ArrayList<String> adIdentifiers = issue.getAdIdentifiers();
            File adContainerPath = getAdsContainerPath();
            
            for (String identifier: adIdentifiers) {
                if (!mAdManager.hasLoadedAd(identifier, adContainerPath)) {
                    missingAds = true;
                    break;
                }
            }
        }

        return missingAds;
    }

    /**
     * Does nothing when no listeners are pending, for example after cancel cleared them. The flag
     * is set before mIssue is checked, but isPreparedForPresentation still needs an Issue and a
     * view model, so a failed round does not count as prepared.
     */
    private void onPreparationEnded(Issue issue, final Exception error, boolean hadExistingIssue)
    {
        Assertions.assertMainThread();

        if (mPendingPreparationListeners != null) {
            mIsPreparedForPresentation = true;

            // A previously set Issue wins over the one passed in. A mismatch is only logged.
            if (mIssue == null) {
                if (hadExistingIssue) {
                    Log.warn("Issue was cleared behind our back.");
                }

                mIssue = issue;
            } else if (mIssue != issue) {
                Log.warn("Issue changed behind our back.");
            }

            // No Issue from either source means failure; listeners receive the error, which may be
            // null.
            if (mIssue == null) {
                postLibraryIssuePrepared(error);
            } else {
                if (mIssue.isM2017Variant()) {
                    mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                }

                // A new view model is built on every successful round.
                mIssueViewModel = new IssueViewModel(mIssue);

                // Listeners are notified only after the ad slot completes. Until then the set
                // stays non-null, so late callers join this round.
                if (mIssue.getAdSlotName() != null) {
                    SlotAdProcessor.processAdSlot(mAdManager, mIssueViewModel, new SlotAdProcessor.CompletionListener()
                    {
                        @Override
                        public void onComplete()
                        {
                            postLibraryIssuePrepared(error);
                        }
                    });
                } else {
                    postLibraryIssuePrepared(error);
                }
            }
        }
    }

    /**
     * Skipped while the factor is -1 or no Issue exists.
     */
    private void setCustomMaximumZoomFactorForIssue()
    {
        if (mIssue != null && mCustomMaximumZoomFactor > 0) {
            mIssue.setCustomMaximumZoomFactor(mCustomMaximumZoomFactor);
        }
    }

    /**
     * Detaches the set before iterating. A listener that calls startPreparingForPresentation
     * therefore starts a new round instead of changing the set being iterated. Success or failure
     * follows mIssue at notification time.
     */
    private void postLibraryIssuePrepared(Exception error)
    {
        Set<PreparationListener> pendingListeners = mPendingPreparationListeners;
        mPendingPreparationListeners = null;

        if (pendingListeners != null) {
            for (PreparationListener listener: pendingListeners) {
                if (mIssue != null) {
                    listener.onLibraryIssuePrepared(this);
                } else {
                    listener.onLibraryIssuePreparationFailed(this, error);
                }
            }
        }
    }

    /**
     * Restores saved load parameters and done flags from state.json into mExternalState. Returns
     * null on success, or the wrapped error. On failure, fields set by loadState before the error
     * stay set. It reads the disk on the caller's thread and leaves mInternalState untouched.
     */
    Exception loadMetadata()
    {
        Exception error = null;
        try {
            InputStream in = new FileInputStream(getStateFile());
            byte[] data;
            try {
                // available() on a FileInputStream gives the remaining file length, so the whole
                // file is read into one buffer.
                int available = in.available();
                data = new byte[available];
                in.read(data);
            } finally {
                in.close();
            }
            // Decodes with the platform default charset, the same one saveState's getBytes uses.
            String metaDataString = new String(data);
            JSONObject jsonTree = new JSONObject(metaDataString);

            loadState(jsonTree);
        } catch (Exception e) {
            Log.error("loadMetadata failed", e);
            error = new Exception(e);
        }

        if (error == null) {
            File issueJsonFile = getIssueJSONFile();
            boolean hasIssueJsonFile = issueJsonFile.exists();

            // Saved done flags without their issue JSON are treated as corrupt.
            if (!hasIssueJsonFile && mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting()
                    && mExternalState.isDoneProcessing()) {
                error = new Exception("Issue json missing");
            } else {
                if (hasIssueJsonFile) {
                    try {
                        // Parses the issue JSON only to confirm that it is readable. The parsed
                        // Issue is discarded and mIssue stays unset.
                        Issue.loadIssue(issueJsonFile);
                    } catch (Exception e) {
                        Log.error("loadMetadata failed", e);
                        error = new Exception(e);
                    }
                }

                if (error == null) {
                    // Anything short of all three done flags gives INITIALIZED, so a continue
                    // method can pick up from there.
                    if (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
                        mExternalState.setState(LoadState.State.PROCESSED);
                    } else {
                        mExternalState.setState(LoadState.State.INITIALIZED);
                    }

                    // A processed flag without a completed download is rejected. Otherwise, a
                    // leftover download directory is removed once the archive is both downloaded
                    // and extracted.
                    if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading()) {
                        error = new Exception("Invalid state");
                    } else {
                        checkForDeletingDownloadedArchiveFromState(mExternalState);
                    }
                }
            }
        }

        return error;
    }

    /**
     * Acts only mid-load (not INITIALIZED or PROCESSED). Pending preparation listeners are dropped
     * without any callback.
     */
    public void cancel()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else if (mExternalState.getState() != LoadState.State.INITIALIZED && mExternalState.getState() != LoadState.State.PROCESSED) {
            if (mLoadContext != null) {
                // With mLoadContext nulled, queued executor tasks and posts from this context fail
                // their identity check and do nothing.
                mLoadContext.cancel();
                mLoadContext = null;
            }

            mIsPreparedForPresentation = false;
            mPendingPreparationListeners = null;

            mFileSystemExecutor.execute(new Runnable()
            {
                // Captures the internal state on the calling thread. The executor clears it only
                // if no newer load has installed a different instance by then.
                private LoadState mLoadState = mInternalState;

                public void run()
                {
                    if (mInternalState == mLoadState) {
                        mInternalState = null;
                    }
                }
            });

            // The done flags are kept, so isDownloadContinuable or isProcessingContinuable decides
            // what can be resumed.
            mExternalState.setState(LoadState.State.INITIALIZED);
        }
    }
    
    public void willBeDeleted()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else {
            if (mAdManager != null) {
                // Removes only the ads container. Other files under the base path are left to the
                // caller.
                mAdManager.deleteContainer(getAdsContainerPath());
            }
        }
    }
    
    /**
     * Can be called more than once; later calls do nothing. After it, public queries log an error
     * and return false or null, and the start methods throw IllegalStateException.
     */
    public void invalidate()
    {
        if (!mInvalidated) {
            mInvalidated = true;

            mBasePath = null;
            mAdManager = null;
            mFactory = null;
            mLoadDelegate = null;

            if (mLoadContext != null) {
                mLoadContext.cancel();
                mLoadContext = null;
            }

            mExternalState = null;

            // mIssueID and the internal state are cleared on the executor, behind tasks already
            // queued there; those tasks see mInvalidated and skip their work.
            mFileSystemExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    mIssueID = null;
                    mInternalState = null;
                }
            });
        }
    }

    /**
     * Starts a fresh download. The handler is created on the calling thread, which therefore needs
     * a Looper.
     */
    public void startDownload(URL archiveURL, URL metadataURL, int archiveVersion, int metadataVersion,
                              String variantName, long archiveDownloadSize, long metadataDownloadSize,
                              String username, String password, boolean dataNeedsProcessing)
    {
        // Throws before any field changes, so a rejected call leaves the instance unchanged.
        validateValuesNeededForDownload(archiveURL, metadataURL, archiveVersion, metadataVersion, variantName);
        
        // archiveDownloadSize, metadataDownloadSize, username and password aren't validated here

        mCallbackHandler = new Handler();

        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;
        mVariantName = variantName;
        mDataNeedsProcessing = dataNeedsProcessing;
        
        // The phase and the versions and sizes from the request are set before cloning, so the
        // internal copy starts identical.
        mExternalState.setState(LoadState.State.DOWNLOADING);
        mExternalState.setArchiveVersion(archiveVersion);
        mExternalState.setMetadataVersion(metadataVersion);
        mExternalState.setArchiveDownloadSize(archiveDownloadSize);
        mExternalState.setMetadataDownloadSize(metadataDownloadSize);
        
        // From here on, executor tasks write only this clone, and only the handler side writes
        // mExternalState.
        mInternalState = (LoadState) mExternalState.clone();

        createLoadContext();
        mLoadContext.startDownload(username, password);
    }

    /**
     * Check order matters: mInvalidated comes first because invalidate nulls mExternalState, which
     * the next check reads. Lifecycle problems throw IllegalStateException, bad values throw
     * IllegalArgumentException. Example: an archive version below Issue.ARCHIVE_VERSION_MINIMUM is
     * rejected.
     */
    private void validateValuesNeededForDownload(URL archiveURL, URL metadataURL, int archiveVersion, int metadataVersion, String variantName)
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        } else if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        } else if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        } else if (archiveURL == null) {
            throw new IllegalArgumentException("archiveURL is null");
        } else if (metadataURL == null) {
            throw new IllegalArgumentException("metadataURL is null");
        } else if (archiveVersion < Issue.ARCHIVE_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        } else if (metadataVersion < Issue.METADATA_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        } else if (variantName == null) {
            throw new IllegalArgumentException("Variant name is null");
        }
    }
    
    /**
     * Re-validates the stored URLs, versions and variant from startDownload or loadMetadata. The
     * done flags carry into the new internal clone, so the context can resume where the download
     * stopped.
     */
    public void continueDownload(String username, String password)
    {
        validateValuesNeededForDownload(mArchiveURL, mMetadataURL, mExternalState.getArchiveVersion(), mExternalState.getMetadataVersion(), mVariantName);
        
        mCallbackHandler = new Handler();
        
        mExternalState.setState(LoadState.State.DOWNLOADING);
        mInternalState = (LoadState) mExternalState.clone();

        createLoadContext();
        mLoadContext.continueDownload(username, password);
    }

    /**
     * Requires a finished download but does not check extraction. Missing URLs or variant throw
     * IllegalStateException here because they come from stored state, not from arguments.
     */
    public void continueProcessing()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        } else if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        } else if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        } else if (mArchiveURL == null) {
            throw new IllegalStateException("archiveURL is null");
        } else if (mMetadataURL == null) {
            throw new IllegalStateException("metadataURL is null");
        } else if (mVariantName == null) {
            throw new IllegalStateException("Variant name is null");
        } else if (!mExternalState.isDoneDownloading()) {
            throw new IllegalStateException("Download isn't done yet.");
        }
        
        mCallbackHandler = new Handler();
        
        mExternalState.setState(LoadState.State.PROCESSING);
        mInternalState = (LoadState) mExternalState.clone();

        createLoadContext();
        mLoadContext.continueProcessing();
    }

    /**
     * Builds the context with this issue's file layout. Example: metadata version 3 and archive
     * version 5 give metadata-3.xml, partial_issue-3.json and contents-5. mDataNeedsProcessing is
     * passed for both the archive and the metadata.
     */
    private void createLoadContext()
    {
        if (mIssueID == null)
            throw new IllegalStateException("IssueID must be set");
        if (mBasePath == null)
            throw new IllegalStateException("BasePath must be set");

        mLoadContext = mFactory.createIssueLoadContext(mIssueID,
                mArchiveURL,
                mExternalState.getArchiveDownloadSize(),
                getLoadState().getArchiveVersion(),
                mDataNeedsProcessing,
                mMetadataURL,
                mExternalState.getMetadataDownloadSize(),
                getLoadState().getMetadataVersion(),
                mDataNeedsProcessing,
                new File(mBasePath, "metadata-" + mExternalState.getMetadataVersion() + ".xml"),
                new File(mBasePath, "partial_issue-" + mExternalState.getMetadataVersion() + ".json"),
                getDownloadPath(),
                getExtractionDirectory(),
                getAdsContainerPath(),
                mCommonBitmapManagerInfoLoadListener);

        // Most callbacks re-check the context identity and mInvalidated on each thread. They
        // update and save mInternalState on the executor, then update mExternalState and notify
        // the delegate on the handler.
        mLoadContext.setListener(new IssueLoadContext.Listener()
        {
            // Created by the first response or the first positive progress event; cleared when the
            // load succeeds or is cleaned up.
            SpeedTracker mSpeedTracker;

            // Sets PROCESSED directly instead of through updateStateAfterEvent. cleanupDownload
            // runs before the delegate is told, so later events from this context fail the
            // identity check.
            public void issueLoadContextLoadSucceeded(IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                mInternalState.setMandatoryPagesProcessed(true);

                                saveState();

                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated) {
                                            mExternalState.setMandatoryPagesProcessed(true);
                                            mExternalState.setState(LoadState.State.PROCESSED);
                                            mSpeedTracker = null;
                                            cleanupDownload();                                            
                                            postLoadSucceeded();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // No executor hop and nothing saved. The external state and the delegate are updated
            // on the thread that delivers this callback.
            public void issueLoadContextReceivedResponse(IssueLoadContext loadContext, boolean downloadResumed, long downloadedBytesBeforeResume)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    if (mSpeedTracker == null) {
                        mSpeedTracker = new SpeedTracker();
                    }

                    mExternalState.setBytesDownloadedBeforeResume(downloadedBytesBeforeResume);

                    postDownloadReceivedResponse(downloadResumed, downloadedBytesBeforeResume);
                }
            }

            // Fills the archive size and the expected total only where they are 0 or less.
            // Example: both unknown and a required size of 5,000,000 sets both to 5,000,000. With
            // the archive size already 4,000,000, the expected total becomes 4,000,000 and the
            // required value is only reported.
            public void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext loadContext, final long requiredArchiveDownloadSize)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                if (mInternalState.getArchiveDownloadSize() <= 0) {
                                    mInternalState.setArchiveDownloadSize(requiredArchiveDownloadSize);
                                }
                                if (mInternalState.getExpectedTotalBytes() <= 0) {
                                    mInternalState.setExpectedTotalBytes(mInternalState.getArchiveDownloadSize());
                                }

                                saveState();

                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated) {
                                            if (mExternalState.getArchiveDownloadSize() <= 0) {
                                                mExternalState.setArchiveDownloadSize(requiredArchiveDownloadSize);
                                            }
                                            if (mExternalState.getExpectedTotalBytes() <= 0) {
                                                mExternalState.setExpectedTotalBytes(mExternalState.getArchiveDownloadSize());
                                            }

                                            postDownloadReceivedRequiredArchieDownloadSize(requiredArchiveDownloadSize);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Must run on the main thread. It detaches the context and resets the byte counters
            // and progress, with the expected total at -1. Done flags and versions are kept for a
            // later continue.
            private void cleanupDownload()
            {
                Assertions.assertMainThread();

                mLoadContext = null;
                mExternalState.setHasDownloadBegun(false);
                mExternalState.setBytesDownloadedBeforeResume(0);
                mExternalState.setTotalBytesDownloaded(0);
                mExternalState.setExpectedTotalBytes(-1);
                mExternalState.setProcessingProgress(0.0f);
                mInternalState = null;
                mSpeedTracker = null;
            }

            // The executor saves only when a positive expected total differs from the stored one.
            // Example: 1,000 of 10,000 saves, and a later 2,000 of 10,000 does not.
            public void issueLoadContextProgressedDownload(IssueLoadContext loadContext, final long bytes, final long expectedTotalBytes)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                if (expectedTotalBytes > 0 && expectedTotalBytes != mInternalState.getExpectedTotalBytes()) {
                                    mInternalState.setExpectedTotalBytes(expectedTotalBytes);
                                    saveState();
                                }

                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated) {
                                            if (bytes > 0) {
                                                if (mSpeedTracker == null) {
                                                    mSpeedTracker = new SpeedTracker();
                                                }
                                                mSpeedTracker.addCurrentByteCount(bytes);
                                            }

                                            // Stays -1 until a SpeedTracker has seen a positive
                                            // byte count.
                                            float currentSpeed = -1;

                                            if (mSpeedTracker != null) {
                                                currentSpeed = (float) mSpeedTracker.getCurrentSpeed();
                                            }

                                            mExternalState.setCurrentDownloadSpeed(currentSpeed);
                                            mExternalState.setTotalBytesDownloaded(bytes);

                                            // A non-positive total from the event keeps the last
                                            // known expected total.
                                            if (expectedTotalBytes > 0) {
                                                mExternalState.setExpectedTotalBytes(expectedTotalBytes);
                                            }

                                            postDownloadProgressed(bytes, expectedTotalBytes);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            
            // The flag is not among the saved keys, so only the in-memory states record it.
            // isDownloadStartable reads the external one.
            public void issueLoadContextStartedDownload(IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                mInternalState.setHasDownloadBegun(true);

                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated) {
                                            mExternalState.setHasDownloadBegun(true);
                                            postStartedDownload();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Saves the flag before deleting anything. Whichever of download-complete and
            // finished-extracting arrives second removes the download directory. Example:
            // downloaded but not extracted or processed recomputes to PROCESSING.
            public void issueLoadContextDownloadComplete(IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                mInternalState.setDoneDownloading(true);

                                saveState();
                                checkForDeletingDownloadedArchiveFromState(mInternalState);

                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated) {
                                            mExternalState.setDoneDownloading(true);
                                            updateStateAfterEvent(mExternalState);
                                            postDownloadCompleted();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Updates only the state; the delegate receives no extraction callback.
            public void issueLoadContextFinishedExtracting(IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                mInternalState.setDoneExtracting(true);

                                saveState();
                                checkForDeletingDownloadedArchiveFromState(mInternalState);

                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated) {
                                            mExternalState.setDoneExtracting(true);
                                            updateStateAfterEvent(mExternalState);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Publishes the Issue as soon as its mandatory pages are ready. The bitmap info is
            // reported first, so it exists before any reader opens the issue.
            public void issueLoadContextIssueReadyToBeOpened(IssueLoadContext loadContext, final Issue issue)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                mInternalState.setMandatoryPagesProcessed(true);

                                saveState();

                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated) {
                                            mExternalState.setMandatoryPagesProcessed(true);

                                            mIssue = issue;

                                            // Report the common bitmap manager info before the issue can be read
                                            if (issue.isM2017Variant()) {
                                                mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                                            }

                                            // Listeners already waiting, such as those kept by
                                            // continuePreparation's reprocessing, are completed
                                            // now. Otherwise the delegate is told that
                                            // startPreparingForPresentation may be called.
                                            if (mPendingPreparationListeners != null) {
                                                onPreparationEnded(mIssue, null, true);
                                            } else {
                                                postIssueReadyForPreparation();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Runs synchronously on the context's thread. Returns null when the context is stale,
            // the instance is invalidated or no delegate is set. The delegate is copied to a local
            // because invalidate may null the field meanwhile.
            public DataProcessor issueLoadContextDataProcessor(IssueLoadContext loadContext, boolean isMetadata)
            {
                DataProcessor dataProcessor = null;

                if (mLoadContext == loadContext && !mInvalidated) {
                    LoadDelegate delegate = mLoadDelegate;

                    if (delegate != null) {
                        dataProcessor = delegate.dataProcessorForLibraryIssue(LibraryIssue.this, isMetadata);
                    }
                }

                return dataProcessor;
            }

            // Progress is kept in memory on both copies and is never saved.
            public void issueLoadContextProgressedProcessing(IssueLoadContext loadContext, final float progress)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                mInternalState.setProcessingProgress(progress);

                                mCallbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mLoadContext == loadContext && !mInvalidated) {
                                            mExternalState.setProcessingProgress(progress);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Takes no action.
            public void issueLoadContextMetadataDownloaded(IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && mInvalidated) {
                }
            }

            // Writes issue-N.json through AtomicFile first and saves state.json only after that
            // succeeds. A saved processed flag therefore comes with its JSON, which loadMetadata
            // relies on. The delegate is not notified here; success arrives through
            // issueLoadContextLoadSucceeded.
            public void issueLoadContextFinishedProcessing(IssueLoadContext loadContext, final Issue issue, final byte[] jsonData, final boolean hasUnprocessedAdPages)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLoadContext == loadContext && !mInvalidated) {
                                FileOutputStream fos = null;
                                AtomicFile jsonFile = new AtomicFile(getIssueJSONFile());

                                try {
                                    fos = jsonFile.startWrite();
                                    fos.write(jsonData);
                                    jsonFile.finishWrite(fos);

                                    mInternalState.setMandatoryPagesProcessed(true);
                                    mInternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                    mInternalState.setDoneProcessing(true);

                                    saveState();

                                    mCallbackHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (mLoadContext == loadContext && !mInvalidated) {
                                                mExternalState.setMandatoryPagesProcessed(true);
                                                mExternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                                mExternalState.setDoneProcessing(true);

                                                // A different Issue instance already published by
                                                // ready-to-be-opened is treated as an error on the
                                                // handler thread.
                                                if (mIssue != null && mIssue != issue) {
                                                    throw new IllegalStateException("Issue instances don't match");
                                                }

                                                // Example: downloaded, extracted and now processed
                                                // gives PROCESSED.
                                                updateStateAfterEvent(mExternalState);
                                            }
                                        }
                                    });
                                } catch (IOException e) {
                                    Log.error("Failed saving issue.json to disk", e);
                                    // Discards the partial write so the previous issue JSON, if
                                    // any, stays intact.
                                    IOUtils.failSilently(jsonFile, fos);
                                    jsonFile.failWrite(fos);
                                    // wrap the exception before reporting the failure
                                    final Exception error = new Exception(e);
                                    mCallbackHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Goes through the listener's own failure path on the
                                            // handler thread, where the context identity is
                                            // checked again.
                                            issueLoadContextLoadFailed(loadContext, error);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            // Only the delegate is told. After cancel() this context is already detached, so this
            // path runs only when the context stops while it is still current.
            public void issueLoadContextLoadCancelled(IssueLoadContext loadContext)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    postLoadCancelled();
                }
            }
            
            // Runs on the calling thread, which cleanupDownload requires to be the main thread.
            // Pending preparation listeners are failed with the error unless mIssue is already
            // set, in which case they still receive onLibraryIssuePrepared.
            public void issueLoadContextLoadFailed(IssueLoadContext loadContext, Exception err)
            {
                if (mLoadContext == loadContext && !mInvalidated) {
                    cleanupDownload();
                    mExternalState.setState(LoadState.State.INITIALIZED);
                    onPreparationEnded(null, err, false);
                    postLoadFailed(err);
                }
            }
        });
    }

    private File getStateFile()
    {
        return new File(mBasePath, "state.json");
    }
    
    private File getDownloadPath()
    {
        return new File(mBasePath, "download");
    }

    /**
     * Returns null after invalidate or while the archive version is 0. Example: version 7 gives
     * contents-7.
     */
    private File getExtractionDirectory()
    {
        return (mBasePath != null && mExternalState.getArchiveVersion() > 0 ?
                new File(mBasePath, "contents-" + mExternalState.getArchiveVersion()) : null);
    }

    /**
     * Uses the external metadata version, so it must be read while mExternalState is non-null.
     */
    private File getIssueJSONFile()
    {
        return new File(mBasePath, "issue-" + mExternalState.getMetadataVersion() + ".json");
    }

    private File getAdsContainerPath()
    {
        return new File(mBasePath, "ads");
    }

    /**
     * Any missing key throws JSONException and a bad URL throws MalformedURLException. The format
     * version is checked first. The remaining checks run after the fields are assigned, so a
     * rejected file still leaves its values in place.
     */
    private void loadState(JSONObject object) throws JSONException, MalformedURLException
    {
        int jsonVersion = object.getInt("issueFileFormatVersion");
        if (jsonVersion != Issue.CURRENT_FILE_FORMAT_VERSION) {
            throw new IllegalArgumentException("Wrong issue file format version");
        }

        mIssueID = object.getString("issueID");
        mArchiveURL = new URL(object.getString("archiveURL"));
        mMetadataURL = new URL(object.getString("metadataURL"));
        mVariantName = object.getString("variantName");
        mDataNeedsProcessing = object.getBoolean("dataNeedsProcessing");

        mExternalState.setMetadataVersion(object.getInt("metadataVersion"));
        mExternalState.setArchiveVersion(object.getInt("archiveVersion"));
        mExternalState.setMetadataDownloadSize(object.getLong("metadataDownloadSize"));
        mExternalState.setArchiveDownloadSize(object.getLong("archiveDownloadSize"));
        mExternalState.setDoneDownloading(object.getBoolean("isDoneDownloading"));
        mExternalState.setDoneExtracting(object.getBoolean("isDoneExtracting"));
        mExternalState.setDoneProcessing(object.getBoolean("isDoneProcessing"));
        mExternalState.setExpectedTotalBytes(object.getLong("expectedTotalBytes"));
        mExternalState.setHasUnprocessedAdPages(object.getBoolean("hasUnprocessedAdPages"));

        if (mIssueID == null || mVariantName == null
                || mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM
                || mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM) {
            Log.error("Invalid state JSON '" + object + "'.");
            throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
        }
    }

    /**
     * Also called from loadMetadata, so a directory left over from an interrupted earlier run is
     * removed on restore.
     */
    private void checkForDeletingDownloadedArchiveFromState(LoadState loadState)
    {
        if (loadState.isDoneDownloading() && loadState.isDoneExtracting()) {
            Log.info("Deleting download path '" + getDownloadPath() + "'.");
            Helpers.deleteDirectory(getDownloadPath());
        }
    }

    /**
     * Keys mirror those read by loadState. Values come from mInternalState plus the load
     * parameters. hasDownloadBegun, progress, speed and the mandatory-pages flag are not stored.
     */
    private JSONObject stateJSONRepresentation() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("issueID", mIssueID);
        jsonObject.put("archiveURL", mArchiveURL.toString());
        jsonObject.put("metadataURL", mMetadataURL.toString());
        jsonObject.put("variantName", mVariantName);
        jsonObject.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
        jsonObject.put("dataNeedsProcessing", mDataNeedsProcessing);
        jsonObject.put("metadataVersion", mInternalState.getMetadataVersion());
        jsonObject.put("archiveVersion", mInternalState.getArchiveVersion());
        jsonObject.put("metadataDownloadSize", mInternalState.getMetadataDownloadSize());
        jsonObject.put("archiveDownloadSize", mInternalState.getArchiveDownloadSize());
        jsonObject.put("isDoneDownloading", mInternalState.isDoneDownloading());
        jsonObject.put("isDoneExtracting", mInternalState.isDoneExtracting());
        jsonObject.put("isDoneProcessing", mInternalState.isDoneProcessing());
        jsonObject.put("expectedTotalBytes", mInternalState.getExpectedTotalBytes());
        jsonObject.put("hasUnprocessedAdPages", mInternalState.hasUnprocessedAdPages());
        return jsonObject;
    }

    /**
     * AtomicFile leaves state.json with either the old or the new content. Any failure, including
     * a null state or URL, is logged, the partial write is discarded, and nothing is reported to
     * callers.
     */
    private void saveState()
    {
        AtomicFile jsonFile = new AtomicFile(getStateFile());
        FileOutputStream fos = null;
        try {
            String jsonString = stateJSONRepresentation().toString();
            fos = jsonFile.startWrite();
            fos.write(jsonString.getBytes());
            jsonFile.finishWrite(fos);
        } catch (Exception e) {
            Log.error("Saving state failed", e);
            jsonFile.failWrite(fos);
        }
    }

    /**
     * Each post helper delivers nothing once invalidated or when no delegate is set.
     */
    private void postLoadSucceeded()
    {
        if (!mInvalidated) {
            Log.info("Issue load succeeded.");

            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadSucceeded(this);
            }
        }
    }

    /**
     * Logs the error before the delegate sees it.
     */
    private void postLoadFailed(Exception error)
    {
        if (!mInvalidated) {
            Log.error("Issue load failed with error '" + error + "'.");

            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadFailed(this, error);
            }
        }
    }

    private void postStartedDownload()
    {
        if (!mInvalidated) {
            Log.info("Issue download began.");

            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueStartedDownload(this);
            }
        }
    }

    private void postDownloadCompleted()
    {
        if (!mInvalidated) {
            Log.info("Download complete.");

            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueDownloadCompleted(this);
            }
        }
    }

    /**
     * Unlike the other lifecycle helpers, it writes no log line.
     */
    private void postLoadCancelled()
    {
        if (!mInvalidated) {

            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadCancelled(this);
            }
        }
    }

    private void postDownloadReceivedResponse(boolean downloadResumed, long downloadedBytesBeforeResume)
    {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReceivedResponse(this, downloadResumed, downloadedBytesBeforeResume);
            }
        }
    }

    private void postDownloadReceivedRequiredArchieDownloadSize(long archiveDownloadSize)
    {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(this, archiveDownloadSize);
            }
        }
    }

    /**
     * Passes the event's raw values, including a non-positive total that the external state did
     * not store.
     */
    private void postDownloadProgressed(long loadedBytes, long totalBytes)
    {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueDownloadProgressed(this, loadedBytes, totalBytes);
            }
        }
    }

    /**
     * A mismatch with isReadyToBePreparedForPresentation is only logged; the delegate is still
     * notified.
     */
    private void postIssueReadyForPreparation()
    {
        if (!mInvalidated) {
            if (!isReadyToBePreparedForPresentation()) {
                Log.error("Posting libraryIssueReadyForPresentationPreparation when not actually ready.");
            }

            Log.info("Issue ready for presentation.");

            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
            }
        }
    }

    /**
     * Debug text for the instance. Both LoadState copies are expanded through their own toString.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("LibraryIssue{");
        sb.append("mIssueID='").append(mIssueID).append('\'');
        sb.append(", mBasePath=").append(mBasePath);
        sb.append(", mAdManager=").append(mAdManager);
        sb.append(", mFactory=").append(mFactory);
        sb.append(", mFileSystemExecutor=").append(mFileSystemExecutor);
        sb.append(", mInvalidated=").append(mInvalidated);
        sb.append(", mLoadDelegate=").append(mLoadDelegate);
        sb.append(", mExternalState=").append(mExternalState);
        sb.append(", mInternalState=").append(mInternalState);
        sb.append(", mIssue=").append(mIssue);
        sb.append(", mCallbackHandler=").append(mCallbackHandler);
        sb.append(", mLoadContext=").append(mLoadContext);
        sb.append(", mArchiveURL=").append(mArchiveURL);
        sb.append(", mMetadataURL=").append(mMetadataURL);
        sb.append(", mVariantName='").append(mVariantName).append('\'');
        sb.append(", mDataNeedsProcessing=").append(mDataNeedsProcessing);
        sb.append(", mIsPreparedForPresentation=").append(mIsPreparedForPresentation);
        sb.append(", mPendingPreparationListeners=").append(mPendingPreparationListeners);
        sb.append('}');
        return sb.toString();
    }
}
