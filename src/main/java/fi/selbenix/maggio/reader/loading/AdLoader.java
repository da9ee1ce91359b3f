/*
 * Loads a batch of ad packages into one container directory through AdManager and tracks each ad
 * in an AdState keyed by identifier. It turns the manager's per-ad callbacks into per-ad events,
 * summed byte progress and one completion report for a Listener. The call order is
 * prepareForLoadingAds, then queueAd for each ad, then setListener, then startLoading on the main
 * thread, and optionally cancel or invalidate afterwards. startLoading registers a persistent
 * listener that ignores events for other directories or unqueued identifiers. That listener
 * updates the matching AdState, then reports progress and checks whether every ad has reached
 * LOADED or FAILED.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

public class AdLoader {
    /**
     * Filled only before loading starts and never cleared here, so once any ad is queued,
     * prepareForLoadingAds rejects this loader.
     */
    private final HashMap<String, AdState> mAdStates = new HashMap<>();
    private final AdManager mAdManager;
    private Listener mListener;
    /**
     * Set by startLoading and cleared only by cancel; while true, queueAd and startLoading throw.
     */
    private boolean mIsLoading;
    private boolean mCancelled;
    /**
     * Kept so cancel and invalidate can unregister the same instance from the manager.
     */
    private AdManager.PersistentListener mPersistentListener;
    /**
     * Must be set by prepareForLoadingAds before startLoading, because every callback calls equals
     * on it and loadAd targets it.
     */
    private File mContainerDir;

    public interface Listener {
        void onFinished(final AdLoader self, boolean anyAdFailed);
        void onAdLoaded(final AdLoader self, String adIdentifer);
        void onAdLoadFailed(final AdLoader self, String adIdentifer);
        void onDownloadProgress(final AdLoader self, long downloadedBytes, long expectedTotal);
    }

    public static class AdState {

        /**
         * Each value is set by the matching manager callback below; isAllDone treats only LOADED
         * and FAILED as finished.
         */
        public enum State {
            /**
             * Queued, not yet reported by the ad manager.
             */
            UNKNOWN,
            /**
             * The ad is being copied from a local copy.
             */
            LOCAL_COPYING,
            /**
             * Loading has started, the download has not.
             */
            WAITING_DOWNLOAD_START,
            /**
             * The ad is being downloaded.
             */
            DOWNLOADING,
            /**
             * All done, with success.
             */
            LOADED,
            /**
             * All done, with fail.
             */
            FAILED}
        private String mIdentifier;
        private URL mPackageURL;
        /**
         * Zero or less means unknown; onDownloadProgress can fill it in later from the manager's
         * own figure.
         */
        private long mExpectedSize;
        private long mDownloadedBytes;
        private State mState;

        @Override
        public String toString() {
            // Uses the identity hash, so two states with equal fields still print apart.
            return "AdInfo@" + Integer.toHexString(super.hashCode()) + "{" +
                    " identifier='" + mIdentifier + '\'' +
                    ", url='" + mPackageURL + '\'' +
                    ", size=" + mExpectedSize +
                    ", state=" + mState +
                    " }";
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public URL getPackageURL() {
            return mPackageURL;
        }

        public void setPackageURL(URL packageURL) {
            mPackageURL = packageURL;
        }

        public long getExpectedSize() {
            return mExpectedSize;
        }

        public void setExpectedSize(long expectedSize) {
            mExpectedSize = expectedSize;
        }

        public long getDownloadedBytes() {
            return mDownloadedBytes;
        }

        public void setDownloadedBytes(long downloadedBytes) {
            mDownloadedBytes = downloadedBytes;
        }

        public State getState() {
            return mState;
        }

        public void setState(State state) {
            mState = state;
        }
    }

    public AdLoader(final AdManager adManager) {
        mAdManager = adManager;
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    public void prepareForLoadingAds(File containerDir) {
        if (containerDir == null) {
            throw new IllegalArgumentException("containerDir must not be null");
        }
        if (!containerDir.exists()) {
            throw new IllegalArgumentException("containerDir must exist");
        }
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        // Once any ad is queued, the target directory can no longer be changed.
        if (mAdStates.size() > 0) {
            throw new IllegalStateException("Loading already prepared");
        }
        mContainerDir = containerDir;
    }

    /**
     * Adds a package to download and store in the given directory.
     *
     * @param identifier Must be unique for each queued package
     * @param withExpectedSize Expected size of package, 0 for unknown
     */
    public void queueAd(final String identifier, final URL url, final long withExpectedSize) {
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading, can't add ads");
        }
        // Identifiers are the map keys, so a second ad with the same identifier is rejected
        // instead of replacing the first.
        if (mAdStates.get(identifier) != null) {
            throw new IllegalStateException("Already queued ad with identifier");
        }

        final AdState state = new AdState();
        state.setIdentifier(identifier);
        state.setPackageURL(url);
        state.setDownloadedBytes(0);
        state.setExpectedSize(withExpectedSize);
        state.setState(AdState.State.UNKNOWN);

        mAdStates.put(identifier, state);
    }

    public void startLoading() {
        Assertions.assertMainThread();

        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        // A listener is required at start; cancel and invalidate later set it to null, which
        // silences all further reports.
        if (mListener == null) {
            throw new IllegalStateException("Listener must not be null");
        }

        mIsLoading = true;

        mPersistentListener = new AdManager.PersistentListener() {
            @Override
            public void onLoaded(final String identifier, final File containerDir) {
                // The manager's persistent listener receives every ad event, so events are acted
                // on only for this container directory and queued identifiers.
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.info("onLoaded " + identifier);
                    final AdState adState = mAdStates.get(identifier);
                    adState.setState(AdState.State.LOADED);

                    // Ensure final progress update is always 100%
                    if (adState.getExpectedSize() > 0) {
                        adState.setDownloadedBytes(adState.getExpectedSize());
                    }

                    postOnAdLoaded(identifier);
                    checkForCompletion();
                }
            }

            @Override
            public void onLoadFailed(final String identifier, final File containerDir) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.warn("onLoadFailed " + identifier);

                    final AdState adState = mAdStates.get(identifier);
                    adState.setState(AdState.State.FAILED);
                    postOnAdLoadFailed(identifier);
                    checkForCompletion();
                }
            }

            @Override
            public void onLoadStarted(final String identifier, final File containerDir) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    final AdState adState = mAdStates.get(identifier);
                    Log.info("onLoadStarted " + identifier + ", expected size " + adState.getExpectedSize() / 1024 + " kB");
                    adState.setState(AdState.State.WAITING_DOWNLOAD_START);
                }
            }

            @Override
            public void onLocalCopyStarted(final String identifier, final File containerDir) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.debug("onLocalCopyStarted " + identifier);
                    mAdStates.get(identifier).setState(AdState.State.LOCAL_COPYING);
                }
            }

            @Override
            public void onDownloadStarted(final String identifier, final File containerDir) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.debug("onDownloadStarted " + identifier);
                    mAdStates.get(identifier).setState(AdState.State.DOWNLOADING);
                }
            }

            @Override
            public void onDownloadProgress(final String identifier, final File containerDir, final long currentBytes, final long expectedBytes) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.debug("onDownloadProgress " + identifier + ": " + currentBytes + "/" + expectedBytes);

                    final AdState state = mAdStates.get(identifier);
                    state.setDownloadedBytes(currentBytes);
                    // Adopts the manager's total only for ads queued with an unknown size.
                    // Example: queued with 0, then a progress report of 5000 sets the expected
                    // size to 5000, and the ad starts counting toward the totals.
                    if (expectedBytes > 0 && state.getExpectedSize() <= 0) {
                        state.setExpectedSize(expectedBytes);
                    }

                    // Progress is held back while any ad is still UNKNOWN, so the total does not
                    // jump as ads report in.
                    postOnDownloadProgressIfAllAdStatesAreKnown();
                }
            }
        };
        mAdManager.addPersistentListener(mPersistentListener);

        // Start loading each queued ad, unless the manager already has it loaded
        for (final AdState state : mAdStates.values()) {

            // The size is passed to loadAd as an int, and larger values are only logged here.
            if (state.getExpectedSize() > Integer.MAX_VALUE) {
                Log.error("Ad size is larger than Integer.MAX_VALUE, ad '" + state + "'.");
            }

            // An ad the manager already holds for this directory is reported as loaded
            // synchronously, inside startLoading.
            if (mAdManager.hasLoadedAd(state.getIdentifier(), mContainerDir)) {
                // report immediate success!
                state.setState(AdState.State.LOADED);
                if (state.getExpectedSize() > 0) {
                    state.setDownloadedBytes(state.getExpectedSize());
                }
                postOnAdLoaded(state.getIdentifier());
            } else {
                mAdManager.loadAd(state.getIdentifier(), state.getPackageURL(), (int) state.getExpectedSize(), mContainerDir);
            }
        }

        // Always check for completion, also if no ad was loaded at all (i.e. all were LOADED)
        checkForCompletion();
    }

    /**
     * Stops listening, drops the listener, and deletes only the ads the manager is still loading;
     * ads already loaded stay on disk. The AdState map is kept.
     */
    public void cancel() {
        Assertions.assertMainThread();

        mIsLoading = false;

        mCancelled = true;
        mListener = null;

        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;

        // Delete all ads that are still being loaded
        for (AdState state : mAdStates.values()) {
            if (mAdManager.isLoadingAd(state.getIdentifier(), mContainerDir)) {
                mAdManager.deleteAd(state.getIdentifier(), mContainerDir);
            }
        }
    }

    /**
     * Detaches like cancel but leaves in-flight loads running and mIsLoading set, so startLoading
     * throws if called again.
     */
    public void invalidate() {
        mCancelled = true;
        mListener = null;
        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;
    }

    /**
     * Returns true only when every ad is LOADED or FAILED; with no ads queued it returns true.
     */
    private boolean isAllDone() {
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() != AdState.State.LOADED) {
                if (adState.getState() == AdState.State.FAILED) {
                }
            }
        }

        for (AdState adState : mAdStates.values()) {
            AdState.State state = adState.getState();
            if (state != AdState.State.LOADED && state != AdState.State.FAILED) {
                return false;
            }
        }
        return true;
    }

    private void checkForCompletion() {
        // Post final progress before reporting completion
        if (isAllDone()) {
            // The final progress report goes out before onFinished, so the listener sees the last
            // totals before completion.
            postOnDownloadProgress();
            postOnFinished();
        }
    }

    private void postOnFinished() {
        // True as soon as any single ad has FAILED, even if all the others loaded.
        boolean anyAdFailed = false;
        for (AdState state : mAdStates.values()) {
            if (state.getState() == AdState.State.FAILED) {
                anyAdFailed = true;
                break;
            }
        }
        if (mListener != null) {
            mListener.onFinished(this, anyAdFailed);
        }
    }

    private void postOnAdLoaded(String adIdentifier) {
        if (mListener != null) {
            mListener.onAdLoaded(this, adIdentifier);
        }
    }

    private void postOnAdLoadFailed(String adIdentifier) {
        if (mListener != null) {
            mListener.onAdLoadFailed(this, adIdentifier);
        }
    }

    private void postOnDownloadProgressIfAllAdStatesAreKnown() {
        // Do not report progress before all ad states are at least known
        for (AdState state : mAdStates.values()) {
            if (state.getState() == AdState.State.UNKNOWN) {
                return;
            }
        }
        postOnDownloadProgress();
    }

    private void postOnDownloadProgress() {
        long totalDownloadedBytes = 0;
        long totalExpectedBytes = 0;

        // Example: a LOADED ad with 100 of 100 bytes, a DOWNLOADING ad with 50 of 200, and a
        // FAILED ad of 50 give 200 of 350. UNKNOWN and LOCAL_COPYING ads, and ads of unknown size,
        // add nothing.
        for (AdState state : mAdStates.values()) {
            if (state.getState() == AdState.State.LOADED || state.getState() == AdState.State.DOWNLOADING || state.getState() == AdState.State.WAITING_DOWNLOAD_START) {
                // Add to nominator and denominator
                // Only count ads whose expected size is known
                if (state.getExpectedSize() > 0) {
                    totalDownloadedBytes += state.getDownloadedBytes();
                    totalExpectedBytes += state.getExpectedSize();
                }
            } else if (state.getState() == AdState.State.FAILED) {
                if (state.getExpectedSize() > 0) {
                    totalDownloadedBytes += state.getExpectedSize();  // Failed -> consider progress at 100%
                    totalExpectedBytes += state.getExpectedSize();
                }
            }
        }

        if (mListener != null) {
            mListener.onDownloadProgress(this, totalDownloadedBytes, totalExpectedBytes);
        }
    }
}
