/*
 * Downloads the slot ad selector, reporting through the listener given to setListener.
 */
package fi.selbenix.ads.interfaces;

public interface ISlotAdSelectorDownloader {
    void setListener(SlotAdSelectorDownloaderListener listener);

    void setEtag(String etag);

    void download();
}
