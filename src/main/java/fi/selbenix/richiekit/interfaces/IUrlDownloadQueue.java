package fi.selbenix.richiekit.interfaces;

import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.richiekit.URLDownload;

/**
 * Queues URLDownload jobs; also exposes its HTTP client and download factory.
 */
public interface IUrlDownloadQueue
{
    OkHttpClient getHttpClient();

    void queueDownload( final URLDownload queueDownload );

    UrlDownloadFactory getUrlDownloadFactory();
}
