/*
 * Downloads issue metadata into memory, optionally passes it through a listener-supplied
 * DataProcessor, and parses it into an Issue off the main thread. startDownload builds and queues
 * a URLDownload; on a 200 or 206 completion the bytes go to the background executor for the length
 * check and parse, and the result is posted back to the main looper. Each listener call is skipped
 * once cancelled or without a listener, so a cancelled instance stays silent even if parsing
 * already ran. An instance cannot be restarted after cancel, since startDownload asserts it is not
 * cancelled.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.XMLParsingException;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MetadataDownload {
    private IUrlDownloadQueue mURLDownloadQueue;
    private Executor mBackgroundExecutor;

    /**
     * A positive value is the minimum byte count of the processed data; zero or negative skips the
     * check.
     */
    private long mRequiredContentLength;
    private URLDownload mURLDownload;
    private boolean mCancelled;
    private Listener mListener;

    public interface Listener {
        void metadataDownloadDidStart(MetadataDownload source);                                                        // Started
        void metadataDownloadProgressed(MetadataDownload source, long totalReceived, long expectedLength);             // Progressed
        void metadataDownloadDidSucceed(MetadataDownload source, byte[] metadataXMLData, Issue resultIssue);            // Success
        void metadataDownloadDidFailWithError(MetadataDownload source, Exception error);                                // Errors
        /**
         * May return null, in which case the downloaded bytes are parsed unchanged.
         */
        DataProcessor metadataDownloadDataProcessor(MetadataDownload source);                                                        // Asks the listener for a data processor
    }

    public MetadataDownload(IUrlDownloadQueue urlDownloadQueue, Executor backgroundExecutor) {
        mURLDownloadQueue = urlDownloadQueue;
        mBackgroundExecutor = backgroundExecutor;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Calling it again does nothing, and the listener is not told.
     */
    public void cancel() {
        if (!mCancelled) {
            mCancelled = true;

            if (mURLDownload != null) {
                mURLDownload.cancel();
                mURLDownload = null;
            }
        }
    }

    /**
     * Asserts that the instance is not cancelled and already has a listener; authentication is set
     * only when both username and password are non-null.
     */
    public void startDownload(URL url, long requiredContentLength, String username, String password) {
        Assertions.assertTrue(!mCancelled);
        Assertions.assertTrue(mListener != null);

        mRequiredContentLength = requiredContentLength;
        // The whole body stays in memory and is read once at completion through
        // getDownloadedBytes.
        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        // Setting the username and password will enable basic HTTP authentication
        if (username != null && password != null) {
            mURLDownload.setBasicAuthentication(username, password);
        }

        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                if (!mCancelled && mListener != null) {
                    mListener.metadataDownloadDidStart(MetadataDownload.this);
                }
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                if (!mCancelled && mListener != null) {
                    mListener.metadataDownloadProgressed(MetadataDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
                }
            }

            @Override
            public void onCompletion(final URLDownload download, boolean success, Exception exception) {
                if (!mCancelled && mListener != null) {
                    if (!success) {
                        mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception("Download was not successful.", exception));
                    } else {
                        int statusCode = download.getHttpStatusCode();
                        if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                            final byte[] downloadedBytes = download.getDownloadedBytes();
                            // The processor is requested on the completion callback's thread and
                            // then used on the background executor.
                            final DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);

                            mBackgroundExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The processor receives the entire body in a single call.
                                    byte[] processedBytes = (dataProcessor != null ? dataProcessor.processOnlyChunk(downloadedBytes) : downloadedBytes);

                                    Issue issue = null;
                                    Exception error = null;

                                    // The check uses the processed bytes, not the downloaded ones,
                                    // and rejects only a shortfall: with 2048 required, 1900 bytes
                                    // fails without parsing while 2100 bytes goes on to the
                                    // parser.
                                    if (mRequiredContentLength > 0 && processedBytes.length < mRequiredContentLength) {
                                        error = new Exception("Metadata content length mismatch: expected " + mRequiredContentLength + ", got " + processedBytes.length);
                                    } else {
                                        IssueXMLParser parser = new IssueXMLParser();
                                        try {
                                            issue = parser.parse(new ByteArrayInputStream(processedBytes));
                                        } catch (XMLParsingException e) {
                                            Log.error("error parsing xml", e);
                                            error = new Exception("XML parsing error", e);
                                        }
                                    }
                                    final Issue finalIssue = issue;
                                    final Exception finalError = error;
                                    final byte[] finalBytes = processedBytes;

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again because cancel() or setListener(null)
                                            // may run while the background work is in progress.
                                            if (mCancelled || mListener == null) {
                                                return;
                                            }
                                            // Success needs a parsed issue and no error. The
                                            // parser returns null for XML it can't use, which
                                            // gets an error of its own here.
                                            if (finalIssue != null && finalError == null) {
                                                mListener.metadataDownloadDidSucceed(MetadataDownload.this, finalBytes, finalIssue);
                                            } else {
                                                mListener.metadataDownloadDidFailWithError(MetadataDownload.this,
                                                        finalError != null ? finalError : new Exception("Metadata XML is not a valid issue"));
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Any other status, 416 included, fails here without involving the
                            // background executor.
                            String message = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", download.getURL(), statusCode);
                            Log.error(message);
                            mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception(message));
                        }
                    }
                }
            }
        });

        // Queued right away; every listener call after this comes from the queue's callbacks.
        mURLDownloadQueue.queueDownload(mURLDownload);
    }
}
