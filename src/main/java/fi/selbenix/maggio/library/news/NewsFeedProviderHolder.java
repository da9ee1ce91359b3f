/*
 * Keeps one process-wide holder that hands out a NewsFeedProvider per feed URL and reuses it for
 * repeated requests. configureInstance must be called exactly once with the download queue before
 * getInstance, which throws when it was not; a second configure also throws.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NewsFeedProviderHolder {

    private final IUrlDownloadQueue mDownloadQueue;

    private final Map<String, NewsFeedProvider> mNewsFeedProviders = new HashMap<>();

    private static NewsFeedProviderHolder INSTANCE;

    private NewsFeedProviderHolder(final IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    public static NewsFeedProviderHolder getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("NewsFeedProviderHolder instance not configured");
        }

        return INSTANCE;
    }

    public static void configureInstance(final IUrlDownloadQueue downloadQueue) {
        if (INSTANCE != null) {
            throw new IllegalStateException("NewsFeedProviderHolder instance already configured");
        }
        INSTANCE = new NewsFeedProviderHolder(downloadQueue);
    }

    /**
     * Providers are keyed by the raw URL string, so differently written forms of one address get
     * separate providers. For a new URL an in-memory download is created and wrapped; an
     * unparsable URL throws and caches nothing, so a later call tries again.
     */
    public NewsFeedProvider getNewsFeedProvider(final String url) {
        final NewsFeedProvider newsFeedProvider;
        if (mNewsFeedProviders.containsKey(url)) {
            newsFeedProvider = mNewsFeedProviders.get(url);
        } else {
            final URL feedUrl = URLDownload.getUrlFromString(url);
            if (feedUrl == null) {
                throw new IllegalStateException("Invalid URL.");
            }

            final URLDownload download = mDownloadQueue.getUrlDownloadFactory()
                    .downloadToMemory(feedUrl);

            newsFeedProvider = new NewsFeedProvider(mDownloadQueue, download);
            mNewsFeedProviders.put(url, newsFeedProvider);
        }
        return newsFeedProvider;
    }
}
