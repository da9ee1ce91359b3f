package fi.selbenix.richiekit;

import android.util.Base64;

import fi.selbenix.richiekit.interfaces.Cancelable;
import fi.selbenix.richiekit.interfaces.NetworkMetrics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A single download request, either into memory or into a destination file.
 * <p>
 * Notifications and events are executed on the executor passed to the URLDownload constructor.
 * </p>
 */
public class URLDownload implements ProgressListener, Cancelable {

    static final int          DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000;
    static final int          DEFAULT_READ_TIME_OUT_IN_MS    = 10000;
    private final Executor    mCallbackExecutor;
    private final URL         mURL;
    private final File        mDestinationFile;
    private String            mContentType;
    private int               mHttpStatusCode;
    private String            mEtag;
    private long              mDownloadStartTime;
    private NetworkMetrics    mMetricsListener;
    private boolean           mCanTryResume;
    private long              mRangeBeginValue;
    private long              mExpectedContentLength         = 0L;
    private long              mReceivedResponseLength        = 0L;
    private boolean           mCheckForFullFileInNextRetry;
    private int               mReadTimeout                   = DEFAULT_READ_TIME_OUT_IN_MS;
    private int               mConnectTimeout                = DEFAULT_CONNECT_TIME_OUT_IN_MS;
    private URLDownloadQueue  mQueue;
    private RequestMethod     mRequestMethod;
    private boolean           mIsCanceled;
    private Listener          mListener;
    private byte[]            mDownloadedBytes;
    private Map<String,String> mRequestHeaders;
    private Map<String, String> mResponseHeaders;

    private byte[] mBytesToUpload;
    private long mLastProgressUpdateTimestamp = 0L;
    private ResponseInterceptor mResponseInterceptor;


    /**
     * Download object. To download into memory use {@link #URLDownload(URL)}, and to download into a file use {@link #URLDownload(URL, File)}.
     *
     * @param url Url to download
     */
    public URLDownload(URL url) {
        this(url, null, new UiThreadExecutor());
    }

    /**
     * @param url to download
     * @param destinationFile to save result, if null result is stored in memory
     */
    public URLDownload(URL url, File destinationFile) {
        this(url, destinationFile, new UiThreadExecutor());
    }

    /**
     * @param url url to download
     * @param destinationFile where to store download result
     *
     * @param callbackExecutor executor on which notifications are delivered
     */
    public URLDownload(URL url,
                       File destinationFile,
                       Executor callbackExecutor) {
        mURL = url;
        mCallbackExecutor = callbackExecutor;

        mRequestMethod = RequestMethod.GET;
        mCanTryResume = true;

        mDestinationFile = destinationFile;

        mResponseInterceptor = new ResponseInterceptor() {
            @Override public boolean shouldDownloadBody(int httpCode, RequestMethod method, Map<String, String> headers) {
                switch(method) {
                case GET:
                    // With the default interceptor a GET body is read only for 200 or 206, so a
                    // 204 or any redirect status is not downloaded.
                    return httpCode == 200 || httpCode == 206;
                default:
                    // Other methods accept the whole 2xx range: integer division gives 299 / 100
                    // == 2 but 300 / 100 == 3.
                    return httpCode / 100 == 2;
                }
            }
        };
    }

    /**
     * Create URL object from String
     * @param str string
     * @return URL, or null if the string is not a valid URL
     */
    public static URL getUrlFromString(String str) {
        URL url = null;
        try {
            url = new URL(str);
        } catch (MalformedURLException e) {
            // Should not throw!
            Log.error(e);
        }
        return url;
    }

    public void setCanTryResume(boolean canTryResume) {
        mCanTryResume = canTryResume;
    }

    /**
     * @return whether resuming this download is allowed
     */
    boolean canTryResume() {
        return mCanTryResume;
    }

    /**
     * Whether this download needs its own client instead of the shared one.
     * @return true if a custom timeout has been set
     */
    boolean needsCustomClient() {
        return hasCustomTimeout();
    }

    /**
     * Value of Range-header sent in request. This is the non-negative value that offset the resume point from
     * 0.
     * @return the value
     */
    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    /**
     * Set value of Range-header sent in request. This is the non-negative value that offset the resume point from
     * 0.
     * @param beginValue value to use in range-header
     */
    void setRangeBeginValue(long beginValue) {
        mRangeBeginValue = beginValue;
    }

    /**
     * Set expected content length of this download.
     * @param length The expected content length in bytes.
     */
    void setExpectedContentLength(long length) {
        mExpectedContentLength = length;
    }

    /**
     * Returns the url of download
     * @return URL
     */
    public URL getURL() {
        return mURL;
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public void setRequestHeader(String key, String value) {
        if(mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        mRequestHeaders.put(key, value);
    }

    public String getRequestHeader(String key) {
        return mRequestHeaders != null ? mRequestHeaders.get(key) : null;
    }

    /**
     * Interceptor that decides from the response status whether the response body is downloaded.
     * By default a GET request needs HTTP 200 or 206, other methods any 2xx status.
     * @return {@link fi.selbenix.richiekit.URLDownload.ResponseInterceptor}
     */
    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    /**
     * Downloading body of response can be prevented by modifying this interceptor.
     * @param interceptor The interceptor to use.
     */
    public void setResponseInterceptor(ResponseInterceptor interceptor) {
        mResponseInterceptor = interceptor;
    }

    /**
     * Read timeout in millis
     *
     * Default is 10s
     * @return the timeout
     */
    int getReadTimeout() {
        return mReadTimeout;
    }

    /**
     * Set read timeout of tcp-connection in milliseconds
     * @param timeout timeout in milliseconds
     */
    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    /**
     * Default is 10s
     * @return connect timeout
     */
    int getConnectTimeout() {
        return mConnectTimeout;
    }

    /**
     * Default is 10s
     * @param timeout in milliseconds
     */
    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    /**
     * Whether the next retry should check for the full file.
     *
     * @return A boolean flag
     */
    boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    /**
     * Sets whether the next retry should check for the full file.
     *
     *  @param flag the new value
     */
    void setCheckForFullFileInNextRetry(boolean flag) {
        mCheckForFullFileInNextRetry = flag;
    }

    /**
     * @return the expected length of the content received by response-handler
     */
    private long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    /**
     * Number of bytes that this download request expects to receive. When the download is
     * fully completed, the downloaded file is supposed to have this length. For partial
     * responses the range begin value is included.
     *
     * @return Number of bytes that this download request is supposed to receive, or -1 if unknown.
     */
    public long getExpectedTotalContentLength() {
        long expectedLength = getExpectedContentLength();
        // A negative expected length means unknown and yields -1. On a 206 the body holds only the
        // remainder, so a range begin of 1000 plus 500 expected bytes gives 1500. Any other status
        // uses the expected length as is.
        long totalLength = expectedLength < 0
                ? -1
                : ((getHttpStatusCode() == 206)
                ? mRangeBeginValue + expectedLength
                : expectedLength);
        return totalLength;
    }

    void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    /**
     * Sets the request method. By default request method is 'GET'
     *
     * @param method {@link fi.selbenix.richiekit.URLDownload.RequestMethod}
     */
    public void setRequestMethod(RequestMethod method) {
        mRequestMethod = method;
    }

    /**
     * Returns the currently set method
     * @return {@link fi.selbenix.richiekit.URLDownload.RequestMethod}
     */
    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @return Returns destination file or null if result should be stored in memory.
     */
    public File getDestinationFile() {
        return mDestinationFile;
    }

    /**
     * @return whether this download has been canceled
     */
    @Override
    public boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * Marks the download canceled and removes it from its queue, canceling its calls.
     */
    @Override
    public void cancel() {
        // Cancel acts only once; a second call neither sets the flag nor touches the queue again.
        if (!isCanceled()) {
            mIsCanceled = true;
            // Without a queue only the flag is set. A later queueDownload clears it again through
            // reset.
            if (mQueue != null) {
                mQueue.cancelDownload(this);
            }
        }
    }

    /**
     * Total received length; for partial responses the range begin value is included.
     *
     * @return Length of data currently received
     */
    public long getReceivedTotalLength() {
        long totalLength = mReceivedResponseLength;
        // A 206 counts only bytes after the resume offset, so adding the range begin gives the
        // position in the whole file: 1000 + 200 received = 1200. On any other status the offset
        // is not added.
        if (getHttpStatusCode() == 206) {
            totalLength += mRangeBeginValue;
        }
        return totalLength;
    }

    /**
     * Resets response length
     */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0L;
    }

    /**
     * @return Length of data currently received
     */
    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    /**
     * Uses {@link #getDownloadedBytes()} ByteArray as source
     * and returns result as UTF8-decoded String.
     * @return String
     */
    public String getResponseAsUTF8String() {
        byte[] downloadedBytes = getDownloadedBytes();
        // Throws IllegalStateException when a destination file is set, because getDownloadedBytes
        // does.
        return new String(downloadedBytes, Charset.forName("UTF-8"));
    }

    /**
     * Sets received http status code for download
     * @param httpStatusCode status code provided from server response
     */
    void setHttpStatusCode(int httpStatusCode) {
        this.mHttpStatusCode = httpStatusCode;
    }

    /**
     * Returns received http status code for download
     * @return Http status code provided by the server
     */
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    void setDownloadedBytes(byte[] bytes) {
        mDownloadedBytes = bytes;
    }

    /**
     * @return Byte array of downloaded data. Never null, empty byte[] if nothing was downloaded.
     * @throws IllegalStateException if a destination file has been set
     */
    public byte[] getDownloadedBytes() {
        // In file mode the body goes to the destination file, so this accessor refuses instead of
        // returning an empty array.
        if (mDestinationFile != null) {
            throw new IllegalStateException("Downloaded bytes shouldn't be accessed when destination file has been set.");
        }
        // A fresh empty array is returned when nothing is stored, so callers never see null.
        return mDownloadedBytes != null ? mDownloadedBytes : new byte[0];
    }

    /**
     * Clears only per-attempt state before the download is queued again. Range begin, expected
     * length, etag, headers and request settings are kept, so a resumed attempt can still use
     * them.
     */
    void reset() {
        mReceivedResponseLength = 0L;
        mHttpStatusCode = 0;
        // Clearing the cancel flag lets a canceled download be queued again. Otherwise
        // startNextDownload would drop it and every callback would be ignored.
        mIsCanceled = false;
        mDownloadStartTime = 0L;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0L;
    }

    /**
     * Saves Etag response header
     * @param etag HTTP header
     */
    void setEtag(String etag) {
        mEtag = etag;
    }

    /**
     * Returns the Etag of the response
     *
     * @return {@link java.lang.String}
     */
    public String getEtag() {
        return mEtag;
    }

    @Override
    public String toString() {
        return "URLDownload@" + Integer.toHexString(super.hashCode()) + "{" +
                "mURL=" + mURL +
                '}';
    }

    /**
     * Stores the progress and notifies the listener at most once per 100 ms.
     *
     * @param bytesRead length of downloaded payload
     * @param contentLength length of total payload
     */
    @Override
    public void onProgressUpdate(long bytesRead, long contentLength) {
        // Both lengths are stored on every call so the getters stay current; only the listener
        // callback is throttled.
        mReceivedResponseLength  = bytesRead;
        mExpectedContentLength = contentLength;

        long ms = System.currentTimeMillis();

        // With the timestamp reset to 0 the first update after reset notifies. An update at 1050
        // ms after one at 1000 ms only stores the values.
        if (ms - mLastProgressUpdateTimestamp > 100) {
            notifyListenerOnDownloadProgress();

            mLastProgressUpdateTimestamp = ms;
        }
    }

    /**
     * Checks whether to apply custom timeout with this instance
     * or use default timeouts.
     * @return boolean
     */
    boolean hasCustomTimeout() {
        // Only values differing from the 10000 ms defaults count. A timeout set back to 10000 uses
        // the shared client again.
        return mConnectTimeout != DEFAULT_CONNECT_TIME_OUT_IN_MS ||
                mReadTimeout != DEFAULT_READ_TIME_OUT_IN_MS;
    }

    /**
     * Invoked when queue has started download. The time is used for the elapsed time
     * reported to the metrics listener.
     */
    void markDownloadStartTime() {
        mDownloadStartTime = System.nanoTime();
    }

    /**
     * @see NetworkMetrics
     */
    void notifyMetricsListener() {
        if (mMetricsListener == null)   {
            return;
        }
        // nanoTime is monotonic, so wall-clock changes do not affect the result. Dividing by
        // 1,000,000 gives milliseconds: 2,500,000,000 ns is 2500 ms.
        final long elapsedTimeMs = (System.nanoTime() - mDownloadStartTime) / 1000000;
        mCallbackExecutor.execute(new Runnable() {
            @Override public void run() {
                // The elapsed time is captured when scheduling. Status, headers and received
                // length are read when the runnable runs on the executor.
                mMetricsListener.onFinished(getURL(), requestMethodString(),
                            getHttpStatusCode(),
                            getRequestHeaders(),
                            getResponseHeaders(),
                            elapsedTimeMs, // Elapsed time since download start in milliseconds
                            getNumBytesToSend(),
                            mReceivedResponseLength);
            }
        });
    }

    void notifyListenerOnDownloadComplete(final boolean success, final Exception e) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", success);
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The cancel check runs at delivery time on the callback executor. A cancel made
                // after scheduling still suppresses the event.
                if (isCanceled()) {
                    Log.warn("download already canceled, event ignored");
                    return;
                }
                // A listener must be set before the download is queued, since every notification
                // that is not canceled asserts it.
                Assertions.assertTrue(mListener != null);
                mListener.onCompletion(URLDownload.this, success, e);
            }
        });
    }

    void notifyListenerOnReceivedResponse() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    // Canceled downloads are not notified.
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onReceivedResponse(URLDownload.this);
            }
        });
    }

    void notifyListenerOnDownloadProgress() {
        mCallbackExecutor.execute(new Runnable() {
            @Override public void run() {
                if (isCanceled()) {
                    Log.warn("download canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onDownloadProgress(URLDownload.this);
            }
        });
    }

    void notifyListenerOnStart() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    // Canceled downloads are skipped silently.
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onStart(URLDownload.this);
            }
        });
    }

    String requestMethodString() {
        final String method;
        switch (mRequestMethod) {
        case GET:
            method = "GET";
            break;
        case POST:
            method = "POST";
            break;
        case DELETE:
            method = "DELETE";
            break;
        default:
            // Every current enum value is mapped. This branch fires only if RequestMethod gains a
            // value not handled here.
            throw new IllegalStateException("Unsupported request method " + mRequestMethod);
        }
        return method;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /**
     * Set a basic authentication header on this download
     * @param username username
     * @param password password
     */

    public void setBasicAuthentication(String username, String password) {
        // The header is set unless both values are null.
        if(username == null && password == null) {
            Log.warn("Username or password is nil");
        } else {
            String auth = username + ":" + password;
            // Credentials are joined as user:password and encoded from their UTF-8 bytes.
            String encoded = Base64.encodeToString(auth.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP /* flags */);
            setRequestHeader("Authorization", "Basic " + encoded);
        }
    }

    /**
     *
     * @see NetworkMetrics
     *
     * @param networkMetrics Callback object, which is used to notify when download operation is complete
     */
    public void setNetworkMetrics(NetworkMetrics networkMetrics) {
        mMetricsListener = networkMetrics;
    }

    Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public String getResponseHeader(String key) {
        String result = null;
        if(mResponseHeaders != null) {
            for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
                String entryKey = entry.getKey();
                // Header names compare case-insensitively and the first match wins. Locale.US
                // keeps lowercasing independent of the device locale, for example Turkish dotted
                // and dotless i. A null key throws once a non-empty header map is set.
                if (entryKey != null && entryKey.toLowerCase(Locale.US).equals(key.toLowerCase(Locale.US))) {
                    result = entry.getValue();
                    break;
                }
            }
        }
        return result;
    }

    // For metrics
    private long getNumBytesToSend()    {
        return (mBytesToUpload != null) ? mBytesToUpload.length : 0L;
    }

    /**
     * Supported HTTP request methods.
     */
    public enum RequestMethod {
        GET,
        POST,
        DELETE
    }

    /**
     * Download callbacks with empty default implementations; override the ones needed.
     */
    public static abstract class Listener {
        /**
         * Called when the download is started by the queue.
         */
        public void onStart(URLDownload download) {
        }

        /**
         * Called when the response has been received.
         */
        public void onReceivedResponse(URLDownload download) {
        }

        public void onDownloadProgress(URLDownload download) {
        }

        /**
         * Called when the download has finished, both on success and on failure.
         */
        public void onCompletion(URLDownload download, boolean success, Exception error) {
        }
    }

    /**
     * Decides whether the response body is downloaded.
     */
    public interface ResponseInterceptor {

        /**
         * @param code      http status received in the response
         * @param method    Http method used in request
         * @param headers   The response headers provided by response
         * @return True if download body, false otherwise.
         */
        boolean shouldDownloadBody(int code, RequestMethod method, Map<String, String> headers);
    }
}
