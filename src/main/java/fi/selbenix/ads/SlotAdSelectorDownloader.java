/*
 * Fetches the ad selector script with one reusable URLDownload through a download queue and hands
 * the result to a single listener. download queues the request at most once at a time and sends
 * the last known etag as If-None-Match. Only a successful completion with status 200 or 206 and a
 * non-null body reaches the listener and updates the stored etag. Any other status, such as 304,
 * ends the download quietly.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private final IUrlDownloadQueue mDownloadQueue;
    private final URLDownload mAdSelectorDownload;

    private String mEtag;
    private SlotAdSelectorDownloaderListener mListener;
    private boolean mIsDownloading = false;

    SlotAdSelectorDownloader(IUrlDownloadQueue downloadQueue, URLDownload adSelectorDownload) {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = adSelectorDownload;

        mAdSelectorDownload.setCanTryResume(false);
        // This object receives the download's result in onCompletion below.
        mAdSelectorDownload.setListener(this);

        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", RichieConstants.SDK_VERSION);
    }

    @Override
    public void setListener(SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }

    @Override
    public void setEtag(String etag) {
        mEtag = etag;
    }

    @Override
    public void download() {
        // While a download is queued, more calls do nothing; onCompletion clears the flag.
        if(mIsDownloading) {
            return;
        }

        if(mEtag != null) {
            // The header is set on the shared download object, so it stays on that object for
            // later requests.
            mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
        }

        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    @Override
    public void onCompletion(URLDownload download,
                             boolean success,
                             Exception exception) {
        // A listener must be set before any download completes; otherwise this throws.
        if(mListener == null) {
            throw new IllegalStateException("Listener has not been set");
        }

        mIsDownloading = false;
        boolean normalCompletion = download.getHttpStatusCode() == 200;
        boolean partialCompletion = download.getHttpStatusCode() == 206;
        // For example, success with status 200 applies the result, while success with 304 or a
        // failure with 200 does not.
        boolean applyResult = success && (normalCompletion || partialCompletion);

        if(applyResult) {
            String javascript = download.getResponseAsUTF8String();

            // A null body skips both the listener call and the etag update.
            if(javascript != null) {
                String etag = download.getEtag();
                mListener.onAdSelectorDownloaded(javascript, etag);
                // The etag is stored after the listener call, so the next download sends it. A
                // null etag from the response clears the stored one.
                setEtag(etag);
            }
        }
    }
}
