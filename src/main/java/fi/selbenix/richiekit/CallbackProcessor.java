package fi.selbenix.richiekit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * Ends one call of a {@link URLDownload}: fills the download from the response, reports the
 * metrics and the completion, then tells the queue that the slot is free.
 */
class CallbackProcessor implements Callback
{
    interface Listener
    {
        void onDownloadCompleted(URLDownload download);
    }

    private final URLDownload mDownload;
    private final Listener mListener;

    CallbackProcessor(URLDownload download, Listener listener)
    {
        mDownload = download;
        mListener = listener;
    }

    /**
     * Copies the status, the response headers, the ETag and the expected body length into the
     * download. A null response leaves the download as it is.
     */
    static void updateDownloadWithResponse(URLDownload download, Response response)
    {
        if (response == null)
        {
            return;
        }
        download.setHttpStatusCode(response.code());
        Headers headers = response.headers();
        Map<String, String> responseHeaders = new HashMap<>();
        for (int i = 0; i < headers.size(); i++)
        {
            responseHeaders.put(headers.name(i), headers.value(i));
        }
        download.setResponseHeaders(responseHeaders);
        download.setEtag(response.header("ETag"));
        if (response.body() != null)
        {
            download.setExpectedContentLength(response.body().contentLength());
        }
    }

    @Override
    public void onResponse(Call call, Response response)
    {
        response.close();
        mDownload.setCheckForFullFileInNextRetry(false);
        mDownload.notifyMetricsListener();
        mDownload.notifyListenerOnDownloadComplete(true, null);
        mListener.onDownloadCompleted(mDownload);
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
        Log.warn("Download failed: " + mDownload.getURL(), e);
        mDownload.notifyMetricsListener();
        mDownload.notifyListenerOnDownloadComplete(false, e);
        mListener.onDownloadCompleted(mDownload);
    }
}
