/*
 * Contract for a queue that accepts URLDownload jobs and also exposes an OkHttp client and a
 * download factory.
 */
package fi.selbenix.richiekit.interfaces;

import okhttp3.OkHttpClient;
import fi.selbenix.richiekit.URLDownload;

public interface IUrlDownloadQueue
{
    OkHttpClient getHttpClient();

    void queueDownload( final URLDownload download );

    UrlDownloadFactory getUrlDownloadFactory();
}
