/*
 * Wraps one reusable URLDownload for a feed. Each download call sets a fresh completion listener
 * on it and queues it, and the callback parses the body with Gson into a NewsResponse. Because the
 * same URLDownload is reused, every call replaces the previous listener.
 */
package fi.selbenix.maggio.library.news;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

/**
 * Downloads a news feed with the same URLDownload each time and parses its JSON. The listener gets
 * the response, or null when the download or the parsing fails.
 */
public class NewsFeedDownloader {

    private final IUrlDownloadQueue mDownloadQueue;
    private final URLDownload mFeedDownload;
    private final Listener mListener;

    public NewsFeedDownloader(final IUrlDownloadQueue downloadQueue, final URLDownload feedDownload,
                              final Listener listener) {
        mDownloadQueue = downloadQueue;
        mFeedDownload = feedDownload;
        mListener = listener;
    }

    public void download() {
        mFeedDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(final URLDownload download, final boolean success, final Exception error) {
                NewsResponse response = null;
                // Only a successful download with status 200 is parsed; any other status is logged
                // as a failure and reported as null.
                if (success && download.getHttpStatusCode() == 200) {
                    try {
                        response = new Gson().fromJson(download.getResponseAsUTF8String(), NewsResponse.class);
                    } catch (JsonParseException e) {
                        Log.error(e);
                    }
                } else {
                    Log.warn("News feed download failed: " + download.getURL());
                }
                mListener.onNewsFeedDownloaded(response);
            }
        });
        mDownloadQueue.queueDownload(mFeedDownload);
    }

    public interface Listener {
        void onNewsFeedDownloaded(@Nullable NewsResponse response);
    }
}
