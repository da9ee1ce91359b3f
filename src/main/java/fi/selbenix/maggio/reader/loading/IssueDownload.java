/*
 * Downloads one issue file to a destination file through a shared download queue and reports each
 * stage to one listener on the main thread. Callers call configure first, then either call
 * startDownload directly or call startProcessingExistingFile and, once its callback arrives,
 * continueDownload. The response callback checks the HTTP status and compares the server's content
 * length with the required one, adopting the server's value when the required one is negative.
 * Cancelling sets a flag that silences the start, response and completion callbacks and drops the
 * underlying download.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class IssueDownload {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Bound to the main looper so the existing-file result computed on the file-system executor
     * reaches the listener on the same thread as the download callbacks.
     */
    private Handler mMainThreadHandler;
    private Executor mFileSystemExecutor;

    private IUrlDownloadQueue mURLDownloadQueue;

    /**
     * Set when the file already on disk has exactly the required positive length; continueDownload
     * then reports success without any network request, and getTotalDownloadedLength returns
     * mProcessedBytesCount.
     */
    private boolean mProcessingFoundFullFile;
    private long mProcessedBytesCount;

    private File mDestinationFile;
    /**
     * Negative means unknown, and the first positive server length replaces it; zero is neither
     * learned nor checked, so a zero value turns the mismatch check off.
     */
    private long mRequiredContentLength;

    private URLDownload mURLDownload;

    private boolean mCancelled;
    private boolean mIsDownloading;

    private IssueDownload.Listener mListener;

    /**
     * Every callback has an empty default body, so a subclass overrides only the events it cares
     * about.
     */
    public abstract static class Listener {
        // Success
        public void issueDownloadDidSucceed(IssueDownload source) {
        }
        // Errors
        public void issueDownloadDidFailWithError(IssueDownload source, Exception error) {
        }
        // Started
        public void issueDownloadDidStart(IssueDownload source) {
        }
        // Received information about the required size of the file being downloaded
        public void issueDownloadReceivedRequiredContentLength(IssueDownload source, long requiredContentLength) {
        }
        // Received response
        public void issueDownloadReceivedResponse(IssueDownload source, boolean resumedDownload, long previouslyDownloadedLength) {
        }
        // Update byte count
        public void issueDownloadBytesReceived(IssueDownload source, long totalBytesReceived, long expectedLength) {
        }
        // Processed existing file
        public void issueDownloadDidProcessExistingFile(IssueDownload source) {    }
    }

    public IssueDownload(IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor) {
        mURLDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;

        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public URL getURL() {
        return mURLDownload == null
            ? null
            : mURLDownload.getURL();
    }

    public void configure(URL url, File destinationFile, long requiredContentLength) {
        configure(url, destinationFile, requiredContentLength, null, null);
    }

    /**
     * Resets both flags and builds a fresh URLDownload from the queue's factory, so this must run
     * before startDownload or startProcessingExistingFile, which read mURLDownload and
     * mDestinationFile; username and password must both be non-null to enable authentication.
     */
    public void configure(URL url, File destinationFile, long requiredContentLength, String username, String password) {
        mRequiredContentLength = requiredContentLength;
        mDestinationFile = destinationFile;

        mCancelled = false;
        mIsDownloading = false;

        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destinationFile);

        // Request the file without compression.
        mURLDownload.setRequestHeader("Accept-Encoding", "identity, *;q=0");
                                                   
        // Set a reasonably long timeout.
        mURLDownload.setConnectTimeout(60 * 1000);
        // Both the connect and read timeouts are 60 000 ms.
        mURLDownload.setReadTimeout(60 * 1000);        

        // Setting the username and password will enable basic HTTP authentication
        if (username != null && password != null) {
            mURLDownload.setBasicAuthentication(username, password);
        }

        // The start, response and completion callbacks assert the main thread, so the queue must
        // deliver them there.
        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                Assertions.assertMainThread();
                if(!mCancelled) {
                    mListener.issueDownloadDidStart(IssueDownload.this);
                }
            }

            @Override
            public void onReceivedResponse(URLDownload download) {
                Assertions.assertMainThread();
                if (!mCancelled) {
                    // For example, 206 with a range start of 5000 is reported as resumed with
                    // offset 5000, while 200 with a range start above zero logs a warning and
                    // reports offset 0.
                    int statusCode = mURLDownload.getHttpStatusCode();

                    // 416: requested range not satisfiable
                    if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL
                            || statusCode == 416) {
                        // A 416 passes this check and is reported as a non-resumed response, but
                        // onCompletion accepts only 200 or 206 as success, so it still ends as a
                        // failure there.
                        boolean didResumeDownload = (statusCode == HttpURLConnection.HTTP_PARTIAL);

                        if (mURLDownload.getRangeBeginValue() > 0 && !didResumeDownload) {
                            Log.warn("Server didn't resume download for url " + mURLDownload.getURL());
                        }

                        // If the content-length is set and we were required to have it, ensure it's the expected one
                        long expectedContentLength = mURLDownload.getExpectedTotalContentLength();
                        // Example: required -1 and server 10 000 makes the required length 10 000
                        // and tells the listener; required 10 000 and server 9 000 cancels and
                        // fails; a server length of 0 or less skips the comparison.
                        if (expectedContentLength > 0) {
                            if (mRequiredContentLength < 0) {
                                mRequiredContentLength = expectedContentLength;
                                mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
                            } else if (mRequiredContentLength != expectedContentLength && mRequiredContentLength > 0 && expectedContentLength > 0) {
                                String message = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.",
                                        expectedContentLength,
                                        mRequiredContentLength,
                                        mURLDownload.getURL()
                                );
                                Log.error(message);

                                mURLDownload.cancel();
                                // Dropping the reference means a later cancel() has nothing left
                                // to cancel again.
                                mURLDownload = null;
                                mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(message));

                                return;
                            }
                        }

                        long resumeByteOffset = (didResumeDownload ? mURLDownload.getRangeBeginValue() : 0);
                        mListener.issueDownloadReceivedResponse(IssueDownload.this, didResumeDownload, resumeByteOffset);
                    } else {
                        // HTTP error
                        mURLDownload.cancel();
                        mURLDownload = null;

                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception("Received HTTP status code: " + statusCode));
                    }
                }
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                // Reports the server's expected length, not mRequiredContentLength, so the two can
                // differ when the required length was supplied.
                mListener.issueDownloadBytesReceived(IssueDownload.this, mURLDownload.getReceivedTotalLength(), mURLDownload.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                Assertions.assertMainThread();
                if (!mCancelled) {
                    // Cleared before notifying so the listener already sees isDownloading() as
                    // false.
                    mIsDownloading = false;

                    if (!success) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception("Download was not successful.", exception));
                    } else {
                        // A successful transfer alone is not enough; any status other than 200 or
                        // 206 still fails here.
                        int statusCode = mURLDownload.getHttpStatusCode();
                        if (statusCode == HttpURLConnection.HTTP_OK ||
                            statusCode == HttpURLConnection.HTTP_PARTIAL) {
                            mListener.issueDownloadDidSucceed(IssueDownload.this);
                        } else {
                            String message = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), statusCode);
                            Log.error(message);
                            mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(message));
                        }
                    }
                }
            }
        });
    }

    public void setListener(IssueDownload.Listener listener) {
        mListener = listener;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Calling it again does nothing, and it does not notify the listener.
     */
    public void cancel() {
        if (!mCancelled) {
            mCancelled = true;
            mIsDownloading = false;

            if (mURLDownload != null) {
                mURLDownload.cancel();
                mURLDownload = null;
            }
        }
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public long getTotalDownloadedLength() {
        // Gives the length counted on disk when the existing file was already complete, otherwise
        // the live count from the download.
        return mProcessingFoundFullFile ? mProcessedBytesCount : mURLDownload.getReceivedTotalLength();
    }

    /**
     * Returns false without scheduling anything when the file is missing; true means
     * issueDownloadDidProcessExistingFile will be posted later unless cancelled first.
     */
    public boolean startProcessingExistingFile() {
        if (!mDestinationFile.exists()) {
            return false;
        }

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readAndNotifyDataForExistingFile();
            }
        });
        return true;
    }

    /**
     * Clears the cancelled flag before queueing, because queueDownload skips queueing while it is
     * set.
     */
    public void startDownload() {
        mCancelled = false;
        mIsDownloading = true;

        queueDownload();
    }

    public void continueDownload() {
        // The flag is only set by existing-file processing, so this should follow
        // issueDownloadDidProcessExistingFile; a complete file is reported as resumed with an
        // offset equal to its full length, then as a success.
        if (mProcessingFoundFullFile) {
            // Treat this as a successful download
            mListener.issueDownloadReceivedResponse(IssueDownload.this, true, mProcessedBytesCount);
            mListener.issueDownloadDidSucceed(IssueDownload.this);
        } else {
            // Start the download
            startDownload();
        }
    }

    private void queueDownload() {
        if (!mCancelled) {
            mURLDownloadQueue.queueDownload(mURLDownload);
        }
    }

    /**
     * Example: required 10 000 and a 10 000-byte file marks the file complete; a 4 000-byte file,
     * or a required length of 0 or less, leaves it incomplete so continueDownload starts the
     * download.
     */
    private void readAndNotifyDataForExistingFile() {
        Assertions.assertNotMainThread();

        long bytesFound = mDestinationFile.length();
        mProcessedBytesCount = bytesFound;
        mProcessingFoundFullFile = mRequiredContentLength > 0 && mRequiredContentLength == bytesFound;

        if (!mCancelled) {
            // Posted rather than called directly so the listener runs on the main thread.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
                }
            });
        }
    }
}
