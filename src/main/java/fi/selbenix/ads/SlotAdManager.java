/*
 * Drives a JavaScript ad selector. At construction it reads the cached script and etag. If a
 * script is found, it builds a selector, restores the saved state, feeds the selector's ad list to
 * SlotAdJsonProcessor and then asks for a newer script; with no cached script it downloads at
 * once. A downloaded script replaces the selector and goes through the same state and ad-list
 * steps. Ad downloads are tracked in a set of identifiers, and onAllAdsComplete fires when that
 * set empties. Page views ask the selector for a slot's ad and pass it to the listener wrapped in
 * a SlotAdFlight.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.ReadingKeyValueStore;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class SlotAdManager implements SlotAdSelectorDownloaderListener {
    interface Listener {
        void onAdSelectorInjected();

        void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo);

        void onAllAdsComplete();
    }

    private final Listener mListener;

    private final ReadingKeyValueStore mGlobalParameters;
    private final AdLoading mAdLoading;
    private final AdManagerInternal mAdManagerInternal;
    private final SlotAdFiles mSlotAdFiles;
    private final ISlotAdSelectorDownloader mAdSelectorDownloader;
    private final Set<String> mDownloadingSlotAds = new HashSet<>();
    private final File mSlotAdContainer;

    private ISlotAdSelector mSlotAdSelector;
    private boolean mIsDownloadingAds;

    SlotAdManager(SlotAdFiles slotAdFiles,
                  ISlotAdSelectorDownloader slotAdSelectorDownloader,
                  File slotAdContainer,
                  AdManagerInternal adManagerInternal,
                  AdLoading adLoading,
                  AdManagerListening adManagerListening,
                  ReadingKeyValueStore globalParameters,
                  Listener listener) {
        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdContainer;
        mGlobalParameters = globalParameters;
        mListener = listener;

        mSlotAdFiles = slotAdFiles;
        // A placeholder selector keeps the field non-null while the asynchronous load runs. Later
        // assignments only ever put a successfully built selector here.
        mSlotAdSelector = new PreInitSlotAdSelector();

        mAdSelectorDownloader = slotAdSelectorDownloader;
        // Registers itself before any download can start, so onAdSelectorDownloaded receives the
        // result of the refresh calls made later.
        mAdSelectorDownloader.setListener(this);

        addPersistentListener(slotAdContainer, adManagerListening);
        loadAdSelector();
    }

    boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    /**
     * The selector returns the chosen ad as a JSON string, or null. With null, the listener gets a
     * null flight only when userInfo is non-null or postNotAvailable is true; otherwise nothing is
     * posted.
     */
    void pageViewDidOccur(String slotName, String userInfo, boolean postNotAvailable) {
        String ad = mSlotAdSelector.getAd(slotName);

        if(ad != null) {
            receivedAd(slotName, ad, userInfo);
        } else {
            if(userInfo != null || postNotAvailable) {
                postAdToListener(null, slotName, userInfo, mListener);
            }
        }
    }

    void refresh() {
        mAdSelectorDownloader.download();
    }

    private void addPersistentListener(final File slotAdContainer, AdManagerListening adManagerListening) {
        adManagerListening.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File destinationFile) {
                // Only loads into this manager's slot ad container count. A loaded ad is enabled
                // even if it is not in the tracking set.
                if (slotAdContainer.equals(destinationFile)) {
                    mSlotAdSelector.enableAd(identifier);
                    updateDownloadingSlotAds(identifier);
                }
            }

            @Override
            public void onLoadFailed(String identifier, File destinationFile) {
                if (slotAdContainer.equals(destinationFile)) {
                    updateDownloadingSlotAds(identifier);
                }
            }
        });
    }

    /**
     * Failed and successful loads both remove the identifier, and unknown identifiers are ignored.
     * For example, with the set {a, b}: loading a leaves {b} and nothing fires; a failure for b
     * empties the set, clears the flag and calls onAllAdsComplete once.
     */
    private void updateDownloadingSlotAds(String identifier) {
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);
            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    private void loadAdSelector() {
        mSlotAdFiles.loadAdSelector(new SlotAdFiles.AdSelectorLoadCompletion() {
            @Override
            public void onComplete(String slotAdSelector, String etag) {
                // If the cached script fails to build a selector, the error is logged and the
                // previous selector stays in place. State loading and the refresh still run.
                if(slotAdSelector != null) {
                    try {
                        mSlotAdSelector = new SlotAdSelector(slotAdSelector, mGlobalParameters);
                    } catch (Exception e) {
                        Log.error(e);
                    }

                    // loadState finishes asynchronously, so setEtag below runs before this
                    // refresh. The download therefore carries the cached etag.
                    loadState(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });

                    mAdSelectorDownloader.setEtag(etag);
                } else {
                    refresh();
                }
            }
        });
    }

    /**
     * A null state leaves the selector's own state as it is, and a null ad list skips ad
     * processing. The completion runs last and may be null.
     */
    private void loadState(final Runnable completion) {
        mSlotAdFiles.loadState(new SlotAdFiles.StringLoadCompletion() {
            @Override
            public void onComplete(String state) {
                if (state != null) {
                    mSlotAdSelector.setState(state);
                }

                String adList = mSlotAdSelector.getAdList();
                if (adList != null) {
                    processAdList(adList);
                }
                if (completion != null) {
                    completion.run();
                }
            }
        });
    }

    /**
     * A flight is built only when both ad and slot name are non-null; otherwise the listener
     * receives null. The flight's invalidate callback captures this ad and slot and reports them
     * through onAdDidNotDisplay.
     */
    private void postAdToListener(final Ad ad, final String slotName, String userInfo, Listener listener) {
        SlotAdFlight slotAdFlight = null;
        if(ad != null && slotName != null) {
            Runnable invalidateCallback = new Runnable() {
                @Override
                public void run() {
                    onAdDidNotDisplay(ad, slotName);
                }
            };
            slotAdFlight = new SlotAdFlight(ad, slotName, invalidateCallback);
        }
        listener.onAdAvailable(slotAdFlight, userInfo);
    }

    /**
     * A shown ad is recorded and the new selector state is saved. A not-shown ad, below, is only
     * recorded and not saved.
     */
    void onAdDidDisplay(Ad ad, String slotName) {
        mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slotName);
        saveState();
    }

    void onAdDidNotDisplay(Ad ad, String slotName) {
        mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slotName);
    }

    /**
     * A null state, for example when the selector's getState call fails, skips the save.
     */
    private void saveState() {
        String state = mSlotAdSelector.getState();

        if (state != null) {
            mSlotAdFiles.saveState(state);
        }
    }

    /**
     * The callbacks capture slotName and userInfo from this page view, so the ad posted from the
     * JSON goes out with them.
     */
    private void receivedAd(final String slotName, final String json, final String userInfo) {
        SlotAdJsonProcessor.receivedAd(json, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ReceivedAdCallbacks() {
            @Override
            public void onSaveState(String state) {
                mSlotAdFiles.saveState(state);
            }

            @Override
            public void onPostAd(Ad ad) {
                postAdToListener(ad, slotName, userInfo, mListener);
            }
        });
    }

    /**
     * Ads sent for download are added to the tracking set and raise the downloading flag. Ads
     * enabled here go straight to the selector. The listener is told the selector was injected
     * once processAdList returns.
     */
    private void processAdList(String adList) {
        SlotAdJsonProcessor.processAdList(adList, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onDownloadAd(String adIdentifier) {
                mDownloadingSlotAds.add(adIdentifier);
                mIsDownloadingAds = true;
            }

            @Override
            public void onEnableAd(String adIdentifier) {
                mSlotAdSelector.enableAd(adIdentifier);
            }
        });
        mListener.onAdSelectorInjected();
    }

    // SlotAdSelectorDownloaderListener

    @Override
    public void onAdSelectorDownloaded(String slotAdSelector, String etag) {
        // The new script is saved to disk before it is tried, so it is cached even if it fails to
        // build a selector here.
        mSlotAdFiles.saveAdSelector(slotAdSelector, etag);

        ISlotAdSelector newSelector = null;
        try {
            newSelector = new SlotAdSelector(slotAdSelector, mGlobalParameters);
        } catch (Exception e) {
            Log.error(e);
        }
        // The old selector is released only when a replacement was built; on failure the old one
        // keeps serving. loadState gets no completion, so no new download follows.
        if (newSelector != null) {
            mSlotAdSelector.release();
            mSlotAdSelector = newSelector;
        }
        loadState(null);
    }
}
