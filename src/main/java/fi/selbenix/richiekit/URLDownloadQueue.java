/*
 * Runs URLDownload requests in first-in, first-out order, keeping at most mMaxConcurrency of them
 * in flight on OkHttp. queueDownload resets a download and appends it; startNextDownload moves it
 * into the running list and enqueues an OkHttp call with a CallbackProcessor, which reports back
 * through onDownloadCompleted to free the slot and start the next one. cancelDownload cancels
 * OkHttp calls tagged with the download and drops it from both collections. Both collections are
 * shared state, touched only inside synchronized methods.
 */
package fi.selbenix.richiekit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Queue that runs {@link URLDownload}s over a shared OkHttp client, at most
 * mMaxConcurrency at a time.
 */
public class URLDownloadQueue implements CallbackProcessor.Listener, IUrlDownloadQueue {

    private final Deque<URLDownload> mURLDownloads;
    private final List<URLDownload> mRunningURLDownloads;
    private final String mName;
    private final OkHttpClient mOkHttpClient;

    private UrlDownloadFactory mUrlDownloadFactory;
    private int mMaxConcurrency = 1;

    public URLDownloadQueue(String name) {
        mName = name;
        mUrlDownloadFactory = new UrlDownloadFactory() {
            @Override
            public URLDownload downloadToMemory(URL url) {
                return new URLDownload(url);
            }

            @Override
            public URLDownload downloadToFile(URL url, File destinationFile) {
                return new URLDownload(url, destinationFile);
            }
        };
        mURLDownloads = new ArrayDeque<>();
        mRunningURLDownloads = new ArrayList<>();
        // The client uses HTTP/1.1 only. Its timeouts equal URLDownload's defaults, so any
        // download whose hasCustomTimeout returns false can share this client unchanged.
        mOkHttpClient = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .addNetworkInterceptor(new SslRedirectInterceptor())
                .addNetworkInterceptor(new ProgressInterceptor())
                .addNetworkInterceptor(new AuthorizationKeepingInterceptor())
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(new BodyDownloadInterceptor())
                .connectTimeout(URLDownload.DEFAULT_CONNECT_TIME_OUT_IN_MS, TimeUnit.MILLISECONDS)
                .readTimeout(URLDownload.DEFAULT_READ_TIME_OUT_IN_MS, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * @return the shared okhttpclient
     */
    @Override
    public OkHttpClient getHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Recursion fills free slots one download at a time. It stops when the running list reaches
     * mMaxConcurrency or the pending deque is empty. For example, with the limit at 1 and one
     * download running, it returns at once.
     */
    private synchronized void startNextDownload() {
        if (mRunningURLDownloads.size() >= mMaxConcurrency) {
            return;
        }
        URLDownload urlDownload = mURLDownloads.pollFirst();
        if (urlDownload == null) {
            return;
        }
        // A download canceled while still pending has already been polled off the deque, so
        // recursing simply skips it and tries the next entry.
        if (urlDownload.isCanceled()) {
            startNextDownload();
            return;
        }

        Request request = RequestFactory.createRequest(urlDownload);
        mRunningURLDownloads.add(urlDownload);

        // The queue reference lets the download cancel itself through this queue.
        urlDownload.setQueue(this);

        OkHttpClient okHttpClient = mOkHttpClient;

        // newBuilder keeps this client's dispatcher, so calls made through the derived client
        // still appear in mOkHttpClient.dispatcher(), where cancelDownload finds them.
        if (urlDownload.needsCustomClient()) {
            OkHttpClient.Builder okHttpClientBuilder = okHttpClient.newBuilder();
            if (urlDownload.hasCustomTimeout()) {
                okHttpClientBuilder
                        .connectTimeout(urlDownload.getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(urlDownload.getReadTimeout(), TimeUnit.MILLISECONDS);
            }
            okHttpClient = okHttpClientBuilder.build();
        }

        Log.debug("Starting download for URL: " + urlDownload.getURL());
        // The start event is posted to the download's callback executor. The start time is marked
        // before enqueue, so the elapsed time reported to metrics covers the whole call.
        urlDownload.notifyListenerOnStart();
        urlDownload.markDownloadStartTime();
        okHttpClient
                .newCall(request)
                .enqueue(new CallbackProcessor(urlDownload, this));

        startNextDownload();
    }

    public void setUrlDownloadFactory(UrlDownloadFactory urlDownloadFactory) {
        mUrlDownloadFactory = urlDownloadFactory;
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        return mUrlDownloadFactory;
    }

    @Override
    public synchronized void queueDownload(URLDownload urlDownload) {
        urlDownload.setQueue(this);
        // reset clears the canceled flag and earlier results, so a download that was canceled or
        // has already finished runs again when it is queued again.
        urlDownload.reset();
        mURLDownloads.addLast(urlDownload);
        startNextDownload();
    }

    @Override
    public synchronized void onDownloadCompleted(URLDownload urlDownload) {
        // For a download that was canceled, cancelDownload has already removed it; remove then
        // returns false and the slot is not freed twice.
        mRunningURLDownloads.remove(urlDownload);
        startNextDownload();
    }

    synchronized void cancelDownload(URLDownload toCancel) {
        Dispatcher dispatcher = mOkHttpClient.dispatcher();
        List<Call> queuedCalls = dispatcher.queuedCalls();
        cancelCalls(toCancel, queuedCalls);
        List<Call> runningCalls = dispatcher.runningCalls();
        cancelCalls(toCancel, runningCalls);
        // Removal relies on URLDownload's equals, which is identity.
        Log.debug("Canceling download for URL: " + toCancel.getURL());
        mRunningURLDownloads.remove(toCancel);
        mURLDownloads.remove(toCancel);
    }

    private static void cancelCalls(URLDownload toCancel, List<Call> calls) {
        for (Call call : calls) {
            // Calls without a tag give null, which never equals the download, so they are left
            // alone.
            Object tag = call.request().tag();
            if (toCancel.equals(tag)) {
                call.cancel();
            }
        }
    }

    @Override
    public String toString() {
        return "URLDownloadQueue{" +
                "mURLDownloads=" + mURLDownloads +
                ", mRunningURLDownloads=" + mRunningURLDownloads +
                ", mName='" + mName + '\'' +
                ", mOkHttpClient=" + mOkHttpClient +
                ", mUrlDownloadFactory=" + mUrlDownloadFactory +
                ", mMaxConcurrency=" + mMaxConcurrency +
                '}';
    }
}
