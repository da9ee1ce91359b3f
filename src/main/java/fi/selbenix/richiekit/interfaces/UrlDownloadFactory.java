package fi.selbenix.richiekit.interfaces;

import java.io.File;
import java.net.URL;

import fi.selbenix.richiekit.URLDownload;

/**
 * Makes downloads that are set up for one queue.
 */
public interface UrlDownloadFactory
{
    URLDownload downloadToMemory(URL url);

    URLDownload downloadToFile(URL url, File destinationFile);
}
