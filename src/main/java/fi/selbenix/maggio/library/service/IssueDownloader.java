/*
 * Drives the downloading and opening of library issues as a main-thread singleton. download reads
 * an issue row through the content resolver, wraps it in a DownloadTask stored in mTasks under the
 * issue URI, and hands it to the reader library, which reports back through a LoadDelegateSupport.
 * Those callbacks move the task through process states (QUEUED, DOWNLOADING, COMPLETING, READY,
 * PAUSED, UNKNOWN). Each state is written to the issue row asynchronously, and local broadcasts
 * announce start, progress, completion, pause, error and readiness. configure must run first,
 * because the context, broadcast manager, query handler and storage option it sets are used
 * without null checks; loaded LibraryIssue objects stay cached in mIssues until they are deleted.
 */
package fi.selbenix.maggio.library.service;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.LoadDelegateSupport;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;
import fi.selbenix.maggio.library.util.NoOpDataProcessor;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single-element enum gives one process-wide instance. Apart from mTasks its maps are plain
 * HashMaps, so the public entry points assert or are annotated for the main thread.
 */
public enum IssueDownloader {

    INSTANCE;

    /**
     * All of these actions are sent only through the LocalBroadcastManager, so receivers must
     * register with it rather than with a Context.
     */
    public static final String ACTION_PAUSE = LibraryDeployment.INSTANCE.getActionPrefix() + "PAUSE";

    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE =
            LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_PROGRESS_CHANGE";

    public static final String ACTION_ERROR =
            LibraryDeployment.INSTANCE.getActionPrefix() + "ISSUE_OPEN_FAILED";

    public static final String ACTION_ISSUE_READY =
            LibraryDeployment.INSTANCE.getActionPrefix() + "ISSUE_READY";

    public static final String ACTION_DOWNLOAD_STARTING =
            LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_STARTING";

    public static final String ACTION_DOWNLOAD_COMPLETED =
            LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_COMPLETED";

    public static final String EXTRA_PROGRESS =
            LibraryDeployment.INSTANCE.getExtraPrefix() + "PROGRESS";

    public static final String EXTRA_MESSAGE =
            LibraryDeployment.INSTANCE.getExtraPrefix() + "MESSAGE";

    public static final String EXTRA_URI =
            LibraryDeployment.INSTANCE.getExtraPrefix() + "URI";

    public static final String EXTRA_DOWNLOAD_SPEED_STRING =
            LibraryDeployment.INSTANCE.getExtraPrefix() + "DOWNLOAD_SPEED_STRING";

    public static final String EXTRA_PREPARED_FOR_PRESENTATION =
            LibraryDeployment.INSTANCE.getExtraPrefix() + "PREPARED_FOR_PRESENTATION";

    /**
     * Delay in milliseconds for state changes posted through the handler. Each new delayed request
     * removes the pending one, so a burst of callbacks ends in a single database write.
     */
    private static final long DEFAULT_PROCESS_STATE_CHANGE_DELAY = 500;

    /**
     * Sent as EXTRA_PROGRESS when a download is starting or when the total size is unknown.
     */
    private static final int NO_PROGRESS = -1;
    private static final int MSG_CHANGE_PROCESS_STATE = 1;

    /**
     * Tasks hold listeners only through WeakReference, so a caller must keep its own strong
     * reference until onIssueReady arrives.
     */
    public interface DownloadCallbacks {
        void onIssueReady(Uri uri, Intent readingIntent);
    }

    private Context mContext;
    private AdManager mAdManager;
    private LocalBroadcastManager mBroadcastManager;
    private StorageOption mStorageLocation;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initializes
     * this enum, and delayed state changes run on that thread.
     */
    private Handler mProcessStateChangeHandler = new ProcessStateChangeHandler(this);
    private AppConfig mAppConfig;
    private AsyncQueryHandler mQueryHandler;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    /**
     * Holds at most one task per issue URI. An entry exists from startDownload until the issue is
     * ready, cancelled or fails to open, and that presence is what isIssueDownloading reports.
     */
    private final ConcurrentHashMap<Uri, DownloadTask> mTasks = new ConcurrentHashMap<>();
    /**
     * Time of the last progress broadcast per URI, used to allow at most one broadcast per 250 ms.
     * It is cleared when an issue becomes ready or is cancelled, so the next download's first
     * progress is sent at once.
     */
    private Map<Uri, Long> mLastNotificationPostDates = new HashMap<>();

    /**
     * Caches LibraryIssue objects across tasks, so a restart reuses an already loaded issue
     * instead of loading it from disk again.
     */
    private Map<Uri, LibraryIssue> mIssues = new HashMap<>();
    private final AnalyticsEventWriter mAnalyticsListener = AnalyticsEventWriter.INSTANCE;

    @MainThread
    public final void configure(@NonNull Context context,
                                @NonNull StorageOption storageLocation) {
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mQueryHandler = new DownloadServiceAsyncQueryHandler(context.getContentResolver());
        mStorageLocation = storageLocation;
        // A null URI resets every row still marked COMPLETING to READY across the whole
        // RemoteIssues table, so no row stays in that state from an earlier run.
        startClearCompletingStateUpdate(null);
    }

    /**
     * Deletes each cached issue's data through the reader library and then empties the cache.
     * Entries in mTasks are left as they are.
     */
    public final void deleteAllIssues() {
        for (Uri uri : mIssues.keySet()) {
            LibraryIssue libraryIssue = mIssues.get(uri);
            Maggio.getInstance().deleteLibraryIssue(libraryIssue);
        }
        mIssues.clear();
    }

    public final boolean isIssueDownloading(@NonNull final Uri uri) {
        Assertions.assertMainThread();

        DownloadTask task = mTasks.get(uri);

        return task != null;
    }

    @MainThread
    public final void download(@NonNull final Uri uri,
                               @NonNull final IssueDownloader.DownloadCallbacks listener) {
        Assertions.assertMainThread();
        // Configures the reader singleton and loads the app config on first use; LibraryIssue
        // calls and key lookups depend on both.
        ensureMaggio();

        DownloadTask task;

        Log.debug("uri: " + uri + ", listener: " + listener);

        task = mTasks.get(uri);

        // A second request for a URI that is already downloading is ignored, and its listener is
        // not added to the running task.
        if (task == null) {
            startDownload(uri, listener);
        } else {
            Log.warn("Issue is already downloading: " + uri);
        }
    }

    @MainThread
    public final void cancelDownload(@NonNull Uri uri, boolean deleteIssue) {
        Assertions.assertMainThread();

        mLastNotificationPostDates.remove(uri);

        DownloadTask task = mTasks.get(uri);

        if (task != null) {
            cancelDownloadTaskAndNotify(uri, task, !deleteIssue);
            if (deleteIssue) {
                deleteIssue(uri);
            }
        } else {
            Log.warn("could not find task to be cancelled, uri: " + uri);
        }
    }

    @MainThread
    public final void cancelAndRestartDownload(@NonNull Uri uri) {
        Assertions.assertMainThread();

        DownloadTask task = mTasks.get(uri);

        if (task != null) {
            IssueDownloader.DownloadCallbacks listener =
                    task.listeners.isEmpty() ? null : task.listeners.get(0).get();
            cancelDownload(uri, true);
            startDownload(uri, listener);
        }
    }

    @MainThread
    public final void deleteIssue(@NonNull Uri uri) {
        Assertions.assertMainThread();

        DownloadTask task = mTasks.get(uri);

        if (task != null) {
            cancelDownloadTaskAndNotify(uri, task, false);
        }
        deleteLibraryIssue(uri);
    }

    private void deleteLibraryIssue(Uri uri) {
        LibraryIssue libraryIssue = mIssues.get(uri);
        if (libraryIssue != null) {
            Maggio.getInstance().deleteLibraryIssue(libraryIssue);
            mIssues.remove(uri);
        }
    }

    /**
     * The task is removed last, after its state and the pause broadcast. Once it is gone, any
     * delayed state change still queued for it is dropped by the handler's identity check.
     */
    private void cancelDownloadTaskAndNotify(@NonNull Uri uri,
                                             @NonNull DownloadTask task,
                                             boolean isPaused) {
        cancelDownload(task, isPaused);
        notifyDownloadPaused(uri);
        mTasks.remove(uri);
    }

    private void cancelDownload(@NonNull DownloadTask task, boolean isPaused) {
        LibraryIssue libraryIssue = task.mLibraryIssue;
        if (libraryIssue != null) {
            try {
                // A failure while cancelling is logged and swallowed, so the state update below
                // still runs.
                libraryIssue.cancel();
            } catch (Exception error) {
                Log.error("unexpected error while cancelling LibraryIssue", error);
            }
        }
        setIssueProcessState(task, isPaused ? "PAUSED" : "UNKNOWN");
    }

    private void startDownload(Uri uri, IssueDownloader.DownloadCallbacks listener) {
        ContentValues values = new ContentValues();
        // Fills values with the IssueQuery columns of the row; returns false when the row cannot
        // be loaded.
        boolean issueOk = LibraryContract.RemoteIssues.loadInto(
                mContext.getContentResolver(), uri, IssueQuery.PROJECTION, values);

        notifyDownloadStarting(uri);

        if (issueOk) {
            DownloadTask task = new DownloadTask(uri, values, listener);

            // The task must be in mTasks before submitDownload, because every later callback finds
            // it again with mTasks.get(uri).
            mTasks.put(uri, task);

            submitDownload(task);
        } else {
            Log.error("no such issue to download, uri: " + uri);
        }
    }

    private void notifyDownloadStarting(final Uri uri) {
        Intent intent = new Intent(ACTION_DOWNLOAD_STARTING).putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_PROGRESS, NO_PROGRESS);

        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadPaused(final Uri uri) {
        Intent intent = new Intent(ACTION_PAUSE).putExtra(EXTRA_URI, uri);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Chooses a source for the LibraryIssue. If the directory exists, the cached issue is used or
     * the issue is loaded from disk, with a fresh download on load failure. If the directory is
     * missing, a cached issue is reused after recreating it, otherwise a new issue is created. A
     * null directory is an opening error.
     */
    private void submitDownload(@NonNull final DownloadTask task) {
        final Uri issueUri = task.issueUri;
        final ContentValues issueValues = task.issueValues;
        String issueId = issueValues.getAsString("id");

        final File issueDownloadDir = DataStorage.issueDownloadDir(
                mContext, mStorageLocation, issueId);
        // Counts how many times this task has been submitted.
        task.timesStarted++;
        setIssueProcessState(task, "QUEUED");

        LibraryIssue libraryIssue = mIssues.get(issueUri);

        if (issueDownloadDir != null && issueDownloadDir.exists()) {
            Log.debug("loading libraryIssue from existing data");
            // If loading the existing data fails, delete it and download the issue again.
            if (libraryIssue != null) {
                onLibraryIssue(issueUri, libraryIssue, issueValues);
            } else {
                // The load completes asynchronously. onLibraryIssue later checks that the task is
                // still registered, because it may have been cancelled in the meantime.
                Maggio.getInstance().loadLibraryIssue(
                        issueId, issueDownloadDir,
                        new Maggio.LibraryIssueAdditionListener() {
                            @Override
                            public void onLoadedLibraryIssue(
                                    @NonNull Maggio maggio,
                                    @NonNull LibraryIssue libraryIssue,
                                    @NonNull File filePath) {
                                onLibraryIssue(issueUri, libraryIssue, issueValues);
                            }

                            @Override
                            public void onFailedLoadingLibraryIssue(
                                    @NonNull Maggio maggio,
                                    @NonNull String issueID,
                                    @NonNull File filePath,
                                    @NonNull Exception error) {
                                Log.error("issueID: " + issueID + ", filePath: " + filePath, error);
                                deleteIssueDirAndDownload(
                                        issueDownloadDir, issueUri, issueId, issueValues);
                            }
                        }
                );
            }
        } else {
            // No existing directory.
            Log.debug("no previous issue directory, create");
            if (libraryIssue != null && issueDownloadDir != null) {
                if (!issueDownloadDir.mkdirs()) {
                    Log.warn("Could not create directory: " + issueDownloadDir);
                }
                onLibraryIssue(issueUri, libraryIssue, issueValues);
            } else if (issueDownloadDir == null) {
                Log.error("no download directory for issue: " + issueId);
                handleIssueOpeningError(task);
            } else {
                downloadNewIssue(issueDownloadDir, issueUri, issueId, issueValues);
            }
        }
    }

    private void deleteIssueDirAndDownload(
            final File issueDownloadDir,
            final Uri issueUri,
            final String issueId,
            final ContentValues issueValues) {
        // Drops any cached LibraryIssue and its data through the reader library before a fresh
        // issue is created in the same directory.
        deleteLibraryIssue(issueUri);
        downloadNewIssue(issueDownloadDir, issueUri, issueId, issueValues);
    }

    private void downloadNewIssue(final File issueDownloadDir,
                                  final Uri issueUri,
                                  final String issueId,
                                  final ContentValues issueValues) {
        // File.mkdirs also returns false when the directory already exists, so this warning can
        // appear on the re-download path without any actual failure.
        if (!issueDownloadDir.mkdirs()) {
            Log.warn("Could not create directory: " + issueDownloadDir);
        }
        onLibraryIssue(issueUri,
                Maggio.getInstance().createLibraryIssue(issueId, issueDownloadDir),
                issueValues);
    }

    /**
     * Does nothing if the state is unchanged. The update is queued on the AsyncQueryHandler with
     * the task as cookie, and task.processState changes at once, before the row is written.
     */
    @MainThread
    private void setIssueProcessState(@NonNull DownloadTask task,
                                      @NonNull String state) {
        if (!state.equals(task.processState)) {
            // The reset is queued before this task's own COMPLETING update. Stale COMPLETING rows
            // are therefore cleared first, and the handler's ordered updates then mark this row.
            if ("COMPLETING".equals(state) && !isOtherTaskCompleting(task)) {
                // Ensure no issue gets stuck in completing state.
                startClearCompletingStateUpdate(null);
            }

            ContentValues values = new ContentValues(1);
            values.put("process_state", state);
            mQueryHandler.startUpdate(0, task, task.issueUri, values, null, null);
            task.processState = state;

            Log.debug("process state updated to: " + state + " for " + task.issueUri);
        }
    }

    /**
     * Compares against the last written state, not any pending one. removeMessages clears pending
     * changes for all tasks because they share one message code. For example, DOWNLOADING
     * requested at 0 ms followed by COMPLETING at 100 ms means only COMPLETING is written, at 600
     * ms.
     */
    @MainThread
    private void setIssueProcessState(
            @NonNull DownloadTask task, @NonNull String newState, long delay) {

        if (!newState.equals(task.processState)) {
            IssueDownloader.ChangeStateData data =
                    new IssueDownloader.ChangeStateData(task, newState);

            mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);

            mProcessStateChangeHandler.sendMessageDelayed(
                    mProcessStateChangeHandler.obtainMessage(
                            MSG_CHANGE_PROCESS_STATE, data), delay);
        }
    }

    /**
     * Compares tasks by identity and checks their in-memory state only.
     */
    private boolean isOtherTaskCompleting(@NonNull DownloadTask task) {
        for (DownloadTask other : mTasks.values()) {
            if (other != task && "COMPLETING".equals(other.processState)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a URI, only that row is reset, and only if it is currently COMPLETING.
     */
    private void startClearCompletingStateUpdate(@Nullable final Uri uri) {
        ContentValues values = new ContentValues(1);
        values.put("process_state", "READY");

        mQueryHandler.startUpdate(0, null,
                uri != null ? uri : LibraryContract.RemoteIssues.CONTENT_URI,
                values, "process_state=?", new String[] { "COMPLETING" });
    }

    /**
     * Requires the task to still be registered. Each live listener receives its own reading
     * intent, and the task is then removed, ending isIssueDownloading.
     */
    private void notifyIssueReady(@NonNull final Uri uri,
                                  @NonNull final LibraryIssue libraryIssue) {
        Log.debug("notifyIssueReady for " + uri);
        mLastNotificationPostDates.remove(uri);

        DownloadTask task = mTasks.get(uri);

        if (task != null) {
            writeEventIssueReady();
            // Cancels any pending delayed COMPLETING or DOWNLOADING change so it cannot overwrite
            // READY after it.
            mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);
            setIssueProcessState(task, "READY");

            setCustomMaximumZoomFactor(mContext, libraryIssue);

            Log.debug("notifying " + task.listeners.size() + " listeners");

            Intent intent = new Intent(ACTION_ISSUE_READY).putExtra(EXTRA_URI, task.issueUri);
            mBroadcastManager.sendBroadcast(intent);

            for (WeakReference<IssueDownloader.DownloadCallbacks> ref : task.listeners) {
                IssueDownloader.DownloadCallbacks listener = ref.get();
                if (listener != null) {
                    listener.onIssueReady(
                            uri, libraryIssue.intentForReadingActivity(mContext, mAnalyticsListener));
                } else {
                    Log.warn("not notifying about issue ready, listener already released");
                }
            }
            mTasks.remove(uri);
        } else {
            Log.warn("there was no task for uri: " + uri);
        }
    }

    /**
     * Copies the zoom factor from the user profile onto the issue. Called both before preparation
     * and before reading intents are handed out.
     */
    private static void setCustomMaximumZoomFactor(Context context, LibraryIssue libraryIssue) {
        UserProfile userProfile = UserProfile.newInstance(context);
        libraryIssue.setCustomMaximumZoomFactor(userProfile.getZoomFactor());
    }

    /**
     * Broadcasts at most once every 250 ms per URI. For example, callbacks at 0, 100 and 260 ms
     * send broadcasts at 0 and 260, since the first compares against a last time of 0. A
     * totalBytes of 0 or less is reported as NO_PROGRESS.
     */
    private void notifyDownloadProgressed(@NonNull final Uri uri,
                                          long downloadedBytes,
                                          long totalBytes,
                                          double downloadingSpeed,
                                          boolean isPreparedForPresentation) {
        DownloadTask task = mTasks.get(uri);

        if (task != null) {
            final boolean knownSize = totalBytes > 0;
            setIssueProcessState(
                    task, "DOWNLOADING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);

            long lastProgressDate = mLastNotificationPostDates.containsKey(uri)
                    ? mLastNotificationPostDates.get(uri) : 0;

            long now = System.currentTimeMillis();

            if (now - lastProgressDate >= 250) {
                postDownloadProgressBroadcast(uri, downloadedBytes, totalBytes, downloadingSpeed,
                        isPreparedForPresentation, knownSize);
                mLastNotificationPostDates.put(uri, now);
            }
        }
    }

    /**
     * The long byte counts are widened to float so the division is not an integer division. For
     * example, 512 of 2048 bytes gives 0.25 * 100 = 25.
     */
    private void postDownloadProgressBroadcast(@NonNull Uri uri,
                                               float downloadedBytes,
                                               float totalBytes,
                                               double downloadingSpeed,
                                               boolean isPreparedForPresentation,
                                               boolean knownSize) {
        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);
        int progress = knownSize ? (int) ((downloadedBytes / totalBytes) * 100) : NO_PROGRESS;
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_DOWNLOAD_SPEED_STRING,
                getDownloadSpeedString(downloadingSpeed));
        intent.putExtra(EXTRA_PREPARED_FOR_PRESENTATION, isPreparedForPresentation);

        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Converts bytes per second to a text label. For example, 51200 gives 50 kB/s, and 1572864
     * gives 1536 kB/s, which is above 1024 and so becomes 1.5 MB/s. A speed of zero or less gives
     * an empty string. Locale.US keeps the decimal separator a dot.
     */
    private static String getDownloadSpeedString(double downloadingSpeed) {
        String downloadSpeedString = "";
        if (downloadingSpeed > 0) {
            // speed values are in bytes/s
            double downloadSpeed = downloadingSpeed / 1024;
            if (downloadSpeed > 1024) {
                downloadSpeed /= 1024; // MB/s
                downloadSpeedString = String.format(Locale.US, "%.1f", downloadSpeed) + " MB/s";
            } else {
                downloadSpeedString = String.format(Locale.US, "%.0f", downloadSpeed) + " kB/s";
            }
        }
        return downloadSpeedString;
    }

    /**
     * Requires a registered task for the URI, since the task is dereferenced. The logged duration
     * runs from the task's creation to now.
     */
    private void notifyDownloadCompleted(final Uri uri) {
        Log.debug("download completed for: " + uri);

        DownloadTask task = mTasks.get(uri);
        writeEventDownloadCompleted(task);
        setIssueProcessState(task, "COMPLETING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);

        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETED).putExtra(EXTRA_URI, task.issueUri);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the generic localized open-error text, formatted with an empty string argument, rather
     * than the exception text.
     */
    private void notifyError(@NonNull DownloadTask task, @Nullable Exception cause) {
        String message = "";
        notifyError(task, mLocaleContext.getString(R.string.ui_error_generic_issue_open_error, message));
    }

    /**
     * The message may be null. Receivers get it together with the task's URI.
     */
    private void notifyError(@NonNull DownloadTask task, @Nullable String message) {
        Intent intent = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_URI, task.issueUri);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The COMPLETING state is written after the usual delay. On success, notifyIssueReady delivers
     * the issue. On failure, the error is reported and broadcast, and the download is cancelled
     * with its data deleted.
     */
    private void startPreparingForPresentation(@NonNull final DownloadTask task,
                                               @NonNull final Uri uri,
                                               @NonNull final LibraryIssue libraryIssue) {
        Log.verbose("startPreparingForPresentation, uri: " + uri);

        setIssueProcessState(task, "COMPLETING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);
        setCustomMaximumZoomFactor(mContext, libraryIssue);
        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
                notifyIssueReady(uri, libraryIssue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception error) {
                Librarian.reportException("libraryIssue: " + libraryIssue, error);
                notifyError(task, error);
                cancelDownload(uri, true);
            }
        });
    }

    private void onLibraryIssue(
            @NonNull final Uri issueUri,
            @NonNull final LibraryIssue libraryIssue,
            @NonNull final ContentValues issueValues) {
        Log.debug("onLibraryIssue: " + libraryIssue + ", id: " + issueValues.getAsString("id"));

        final DownloadTask task = mTasks.get(issueUri);

        // The task can be gone when an asynchronous load returns after a cancel; the loaded issue
        // is then ignored.
        if (task == null) {
            Log.warn("libraryIssue received but task already removed, issueUri: " + issueUri);
        } else {
            // The first LibraryIssue stored for a URI stays in the cache, while the task always
            // takes the one just delivered.
            if (!mIssues.containsKey(issueUri)) {
                mIssues.put(issueUri, libraryIssue);
            }
            // Kept on the task so that cancelling can stop the issue.
            task.mLibraryIssue = libraryIssue;
            final String issueId = issueValues.getAsString("id");
            final File issueDownloadDir = DataStorage.issueDownloadDir(
                    mContext, mStorageLocation, issueId);

            libraryIssue.setLoadDelegate(new LoadDelegateSupport() {
                @Override
                public DataProcessor dataProcessorForLibraryIssue(
                        LibraryIssue libraryIssue, boolean forMetadataDownload) {

                    // An issue row without key or IV gets a pass-through processor in preview
                    // builds and is rejected otherwise. If both are present, the hex issue key is
                    // decrypted with the data key and the issue IV. The resulting key and the
                    // source IV then build the payload decryptor.
                    DataProcessor processor;
                    String issueEncryptionKey =
                            issueValues.getAsString("encryption_key");
                    String issueEncryptionIV =
                            issueValues.getAsString("encryption_iv");
                    if (TextUtils.isEmpty(issueEncryptionKey) || TextUtils.isEmpty(issueEncryptionIV)) {
                        if (LibraryDeployment.INSTANCE.isPreview()) {
                            processor = NoOpDataProcessor.INSTANCE;
                        } else {
                            throw new IllegalStateException(
                                    "no encryption keys in issue data for non preview app");
                        }
                    } else {
                        // Data is encrypted, need to decrypt.
                        String datakEncryptionKey = getDataEncryptionKey();
                        String dataEncryptionIV = getDataEncryptionIv(issueValues);
                        if (TextUtils.isEmpty(dataEncryptionIV) || TextUtils.isEmpty(datakEncryptionKey)) {
                            throw new IllegalStateException("no encryption keys in who-am-i data");
                        }
                        byte[] issueDecryptionKeyEncrypted = StringUtils.hexStringToByteArray(
                                issueEncryptionKey);
                        // The issue key is decrypted with encryption_iv. The payload decryptor
                        // below uses encryption_source_iv, or the app config IV if that is empty,
                        // so two different IVs are in play.
                        byte[] issueDecryptionKey = StringUtils.decryptBytes(
                                issueDecryptionKeyEncrypted, datakEncryptionKey, issueEncryptionIV);
                        String issueDecryptionKeyHex = StringUtils.byteArrayToHexString(
                                issueDecryptionKey);
                        processor = CryptorDataProcessor.newAESNoPaddingDecryptor(
                                dataEncryptionIV, issueDecryptionKeyHex);
                    }

                    return processor;
                }

                @Override
                public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
                    notifyDownloadCompleted(issueUri);
                }

                @Override
                public void libraryIssueDownloadProgressed(
                        LibraryIssue libraryIssue, long downloadedBytes, long totalBytes) {
                    notifyDownloadProgressed(
                            issueUri, downloadedBytes, totalBytes,
                            libraryIssue.getLoadState().getCurrentDownloadSpeed(),
                            libraryIssue.isPreparedForPresentation());
                }

                @Override
                public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
                    Log.debug("libraryIssueStartedDownload");
                    // Written at once rather than delayed, so the row shows DOWNLOADING as soon as
                    // transfer begins.
                    setIssueProcessState(task, "DOWNLOADING");
                    LibraryAnalytics.write(LibraryEvent.create("Download began"));
                }

                @Override
                public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
                    startPreparingForPresentation(task, issueUri, libraryIssue);
                }

                @Override
                public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error) {
                    startClearCompletingStateUpdate(task.issueUri);
                    if (issueDownloadDir != null && error != null && error.getCause() instanceof FileNotFoundException) {
                        deleteIssueDirAndDownload(
                                issueDownloadDir, issueUri, issueId, issueValues);
                    } else {
                        if (!libraryIssue.getLoadState().isDoneDownloading()) {
                            Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + error);
                            cancelDownload(issueUri, true);
                        } else {
                            Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, error);
                            cancelDownload(issueUri, false);
                        }
                        notifyError(task, error);
                    }
                }
            });

            // Checked from the most to the least advanced state: already prepared, ready to
            // prepare, then idle with a startable, continuable or processable download. An issue
            // that is still loading, or one with no option left, is an opening error.
            if (libraryIssue.isPreparedForPresentation()) {
                Log.debug("onLibraryIssue: isPreparedForPresentation == true");
                notifyIssueReady(issueUri, libraryIssue);
            } else if (libraryIssue.isReadyToBePreparedForPresentation()) {
                Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
                startPreparingForPresentation(task, issueUri, libraryIssue);
            } else if (!libraryIssue.isLoading()) {
                if (libraryIssue.isDownloadStartable()) {
                    startDownload(task);
                } else if (libraryIssue.isDownloadContinuable()) {
                    libraryIssue.continueDownload(null, null);
                } else if (libraryIssue.isProcessingContinuable()) {
                    libraryIssue.continueProcessing();
                } else {
                    Log.error("no options to process libraryIssue: " + libraryIssue);
                    handleIssueOpeningError(task);
                }
            } else {
                Log.error("onLibraryIssue: other state, libraryIssue: " + libraryIssue);
                handleIssueOpeningError(task);
            }
        }
    }

    /**
     * Broadcasts the generic error, marks the task PAUSED and removes it. No ACTION_PAUSE is sent
     * here, and the cached issue stays in mIssues.
     */
    private void handleIssueOpeningError(final DownloadTask task) {
        notifyError(task, (Exception) null);
        cancelDownload(task, true);
        mTasks.remove(task.issueUri);
    }

    @NonNull
    private String getDataEncryptionKey() {
        String datakEncryptionKey;
        if (LibraryDeployment.INSTANCE.isPreview()) {
            datakEncryptionKey = mContext.getString(R.string.m_config_encryption_key);
        } else {
            datakEncryptionKey = mAppConfig.key;
        }
        return datakEncryptionKey;
    }

    @NonNull
    private String getDataEncryptionIv(@NonNull ContentValues issueValues) {
        String dataEncryptionIV =
                issueValues.getAsString("encryption_source_iv");
        if (TextUtils.isEmpty(dataEncryptionIV)) {
            dataEncryptionIV = mAppConfig.iv;
        }
        return dataEncryptionIV;
    }

    /**
     * Reads URLs, versions, variant and sizes from the issue row. The integer and long columns are
     * unboxed, so they must be present. A malformed URL is reported and the download is cancelled
     * with its data deleted.
     */
    private void startDownload(@NonNull DownloadTask task) {
        ContentValues issueValues = task.issueValues;
        LibraryIssue libraryIssue = task.mLibraryIssue;

        try {
            URL archiveURL = new URL(issueValues.getAsString("archive_url"));
            URL metadataURL = new URL(issueValues.getAsString("metadata_url"));
            int packageVersion = issueValues.getAsInteger("package_version");
            int metadataVersion = issueValues.getAsInteger("metadata_version");
            String variantName = issueValues.getAsString("variant_name");
            long archiveSize = issueValues.getAsLong("archive_size");
            long metadataSize = issueValues.getAsLong("metadata_size");
            libraryIssue.startDownload(archiveURL, metadataURL, packageVersion, metadataVersion,
                    variantName, archiveSize, metadataSize, null, null, true);
        } catch (MalformedURLException e) {
            Librarian.reportException("bad issue url(s), archive_url: " + issueValues.getAsString("archive_url")
                    + ", metadata_url: " + issueValues.getAsString("metadata_url"), e);
            cancelDownload(task.issueUri, true);
        }
    }

    /**
     * Columns copied into each task's issueValues; code that reads other columns from issueValues
     * gets null.
     */
    private interface IssueQuery {
        String[] PROJECTION = {
                "id",
                "archive_url",
                "metadata_url",
                "package_version",
                "metadata_version",
                "variant_name",
                "archive_size",
                "metadata_size",
                "encryption_iv",
                "encryption_key",
                "encryption_source_iv",
                "name",
                "product_name"
        };
    }

    /**
     * Configures the reader singleton only once per process. It needs the application's ad
     * manager, which requires the application to be a LibraryApplication, and the default display.
     * It then injects the bookmarks gateway. A missing ad manager is an IllegalStateException.
     */
    private void ensureMaggio() {
        ensureUser();

        if (!Maggio.isInstanceConfigured()) {
            LibraryApplication application = (LibraryApplication) mContext.getApplicationContext();
            mAdManager = application.getAdManager();
            if (mAdManager == null) {
                throw new IllegalStateException("AdManager could not be created");
            }

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Maggio.configureInstance(mAdManager, display, (Application) mContext.getApplicationContext());
            MaggioPrivateApi.injectBookmarksGateway(
                    Maggio.getInstance(), BookmarksProviderHolder.INSTANCE.bookmarksProvider());
        }
    }

    private void ensureUser() {
        // Loaded once and then reused for the encryption key and IV fallbacks.
        if (mAppConfig == null) {
            mAppConfig = UserProfile.newInstance(mContext).getAppConfig();
        }
    }

    /**
     * Payload of a delayed state change. Two instances are equal when their target states are
     * equal, whatever their tasks.
     */
    private static final class ChangeStateData {
        final DownloadTask task;
        final String newState;

        private ChangeStateData(DownloadTask task, String newState) {
            this.task = task;
            this.newState = newState;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IssueDownloader.ChangeStateData that = (IssueDownloader.ChangeStateData) o;

            if (newState != null ? !newState.equals(that.newState) : that.newState != null)
                return false;

            return true;
        }

        @Override
        public final int hashCode() {
            return newState != null ? newState.hashCode() : 0;
        }
    }

    private static void writeEventDownloadCompleted(DownloadTask task) {
        LibraryEvent event = LibraryEvent.create("Download completed");
        event.withAttribute("Duration", System.currentTimeMillis() - task.startMillis); // in ms
        LibraryAnalytics.write(event);
    }

    private static void writeEventIssueReady() {
        LibraryEvent event = LibraryEvent.create("Downloaded issue ready to read");
        LibraryAnalytics.write(event);
    }

    private static class ProcessStateChangeHandler extends Handler {

        private final WeakReference<IssueDownloader> mService;

        ProcessStateChangeHandler(IssueDownloader downloadService) {
            mService = new WeakReference<>(downloadService);
        }

        /**
         * The change is applied only if the message's task is still the registered task for its
         * URI, so a cancelled or replaced task never has its row written late.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHANGE_PROCESS_STATE) {
                IssueDownloader.ChangeStateData data = (IssueDownloader.ChangeStateData) msg.obj;
                IssueDownloader service = mService.get();
                // Skipped once the task has been cancelled or replaced.
                if (service.mTasks.get(data.task.issueUri) == data.task) {
                    service.setIssueProcessState(data.task, data.newState);
                }
            }
        }
    }

    /**
     * Per-download state. processState mirrors the last state queued for the row, and startMillis
     * is the creation time used for the completion duration.
     */
    private static class DownloadTask {
        Uri issueUri;
        ContentValues issueValues;
        ArrayList<WeakReference<IssueDownloader.DownloadCallbacks>> listeners = new ArrayList<>();
        LibraryIssue mLibraryIssue;
        String notificationTag;
        int timesStarted;
        String processState;
        long startMillis = System.currentTimeMillis();

        DownloadTask(Uri uri, ContentValues values,
                     IssueDownloader.DownloadCallbacks listener) {
            issueUri = uri;
            issueValues = values;
            if (listener != null) {
                addListener(listener);
            }
        }

        /**
         * Listeners are compared by identity. While scanning, collected references are pruned
         * until a duplicate is found. For example, with [collected, A], adding A removes the
         * collected entry and does not add A again.
         */
        void addListener(@NonNull final IssueDownloader.DownloadCallbacks listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener must be non null");
            }
            Iterator<WeakReference<IssueDownloader.DownloadCallbacks>> iterator =
                    listeners.iterator();
            boolean alreadyPresent = false;
            while (iterator.hasNext()) {
                WeakReference<IssueDownloader.DownloadCallbacks> weakRef = iterator.next();
                IssueDownloader.DownloadCallbacks oldListener = weakRef.get();
                if (oldListener == null) {
                    Log.warn("existing listener already detached, removing entry");
                    iterator.remove();
                } else if (oldListener == listener) {
                    Log.debug("listener already registered: " + listener);
                    alreadyPresent = true;
                    break;
                }
            }
            if (!alreadyPresent) {
                listeners.add(new WeakReference<>(listener));
            }
        }
    }

    /**
     * Has no completion overrides, so queued updates are fire-and-forget and their results are not
     * checked.
     */
    private static class DownloadServiceAsyncQueryHandler extends AsyncQueryHandler {

        DownloadServiceAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }
    }

}
