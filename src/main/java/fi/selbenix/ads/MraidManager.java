/*
 * Keeps the local MRAID script current by downloading it into memory and saving it through
 * MraidFiles. On construction and on each refresh, a background task prunes old script files and
 * reads the current file's modification time. Back in onPostExecute, the single reusable download
 * is queued, with an If-Modified-Since header when a local file exists. A 200 or 206 response
 * triggers a background save, and other responses leave the file as it is. A flag keeps the
 * download from being queued twice while it is pending.
 */
package fi.selbenix.ads;

import android.os.AsyncTask;

import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

class MraidManager
{
    /**
     * Produces HTTP-date text; the constructor sets its time zone to UTC, so the literal 'GMT'
     * suffix matches the formatted time.
     */
    private final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private final Executor mExecutor;
    private final IUrlDownloadQueue mDownloadQueue;
    private final MraidFiles mMraidFiles;
    private final URLDownload mMraidDownload;
    /** Set on the main thread while mMraidDownload is queued, so it is not queued again. */
    private boolean mMraidDownloadQueued;

    public MraidManager(String apiUrl, String mraidVersion, File baseDirectory, Executor executor, IUrlDownloadQueue downloadQueue, MraidFiles mraidFiles)
    {
        mExecutor = executor;
        mDownloadQueue = downloadQueue;
        // The URL is apiUrl + "android/mraid/" + version + ".mraid.js", joined with no separator,
        // so apiUrl needs a trailing slash. mDownloadQueue must be assigned before this call
        // because configureMraidDownload uses it.
        mMraidDownload = configureMraidDownload(apiUrl + "android/mraid/" + mraidVersion + ".mraid.js");
        mMraidFiles = mraidFiles;

        mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Check for latest MRAID
        checkLocalMraidAndStartDownload();
    }

    public void refresh()
    {
        checkLocalMraidAndStartDownload();
    }

    private URLDownload configureMraidDownload(final String urlString)
    {
        URLDownload download;
        URL url = URLDownload.getUrlFromString(urlString);
        // With an invalid URL the download stays null, and onPostExecute never queues anything for
        // the lifetime of this manager.
        if (url == null) {
            Log.error("Invalid URL.");
            download = null;
        } else {
            download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
            download.setCanTryResume(false);
            download.setListener(new URLDownload.Listener()
            {
                @Override
                public void onCompletion(URLDownload download, boolean isSuccess, Exception e)
                {
                    // The flag is cleared on every completion, success or failure, so the next
                    // refresh can queue the download again.
                    mMraidDownloadQueued = false;
                    // Any other status, such as 304 Not Modified, saves nothing and keeps the
                    // existing file.
                    if (isSuccess && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
                        mraidDownloaded(download.getResponseAsUTF8String());
                    }
                }
            });
        }
        return download;
    }

    private void checkLocalMraidAndStartDownload()
    {
        final AsyncTask<Void, Void, Date> task = new AsyncTask<Void, Void, Date>()
        {
            @Override
            protected Date doInBackground(Void... params)
            {
                // Set a lower thread priority for this background task
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Delete any old mraid.js files
                mMraidFiles.removeOldMraidFiles();

                // Create a file handle for the current mraid file.
                File file = mMraidFiles.getMraidFile();
                // Null means there is no local file, so no conditional header is added.
                Date lastModified = null;

                if (!file.exists()) {
                    Log.warn("MRAID file not found from " + file.getPath());
                } else {
                    long timestamp = file.lastModified();
                    lastModified = new Date(timestamp);
                }

                return lastModified;
            }

            @Override
            protected void onPostExecute(Date lastModified)
            {
                Log.debug("Starting MRAID download...");

                // Skips queuing when the URL was invalid or the previous download has not
                // completed yet.
                if (mMraidDownload != null && !mMraidDownloadQueued) {
                    mMraidDownloadQueued = true;
                    if (lastModified != null) {
                        String lastModifiedString = mHttpDateFormat.format(lastModified);
                        // The header stays on the reused download object, so later queues send it
                        // too unless a newer date replaces it.
                        mMraidDownload.setRequestHeader("If-Modified-Since", lastModifiedString);
                    }

                    mDownloadQueue.queueDownload(mMraidDownload);
                }
            }
        };

        // Runs on the injected executor instead of AsyncTask's default one.
        task.executeOnExecutor(mExecutor);
    }

    private void mraidDownloaded(final String mraid)
    {
        Log.debug("");

        // An empty or null body is rejected, so a blank response cannot overwrite a working
        // script.
        if (mraid == null || mraid.length() == 0) {
            Log.error("Invalid MRAID value.");
            return;
        }

        // Start up an async task to save the mraid to disk
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Set a lower thread priority for this background task
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Overwrites the current file; its new modification time becomes the next
                // If-Modified-Since value.
                mMraidFiles.saveMraid(mraid);

                return null;
            }
        };

        task.executeOnExecutor(mExecutor);
    }
}
