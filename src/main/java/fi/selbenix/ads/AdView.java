package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad view that can be used to display an {@link Ad}.
 * <p>
 * AdViews should be used within an activity lifecycle aware container. This container must call
 * the two {@link AdView#didAppear()} and {@link AdView#didDisappear()} methods when appropriate.
 * Either the hosting or the owning component must call {@link AdView#dispose()} when the AdView is
 * no longer needed (ie. when the hosting component is destroyed).
 * <p>
 * AdView instances are not reusable, once they have been disposed they cannot be configured again.
 */
@SuppressWarnings("WeakerAccess")
public class AdView extends LinearLayout {

    private static final int AD_CONFIG_FEATURE_LEVEL = 1;
    private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";

    private ActivityLifecycleNotifier mActivityLifecycleNotifier;

    // Keep a reference to make sure we don't lose track of things.
    @SuppressWarnings("FieldCanBeLocal")
    private ApplicationLifecycle mApplicationLifecycle;

    private Ad mAd;

    private AdManagerInternal mAdManager;

    private MraidWebViewWrapper mMraidWebViewWrapper;

    // Set to true once the appropriate views have been set up and loaded. The setup is done
    // asynchronously after configure() has been called.
    private boolean mAdViewLoaded;

    // Set to true if loading the web view has failed.
    private boolean mAdViewLoadFailed;

    // Whether or not this AdView has been turned visible yet.
    private boolean mAdViewShown;

    // Whether or not the ad view is currently marked visible.
    private boolean mAdViewVisible;

    // Whether made visible when application was visible, but the application has now been
    // backgrounded.
    private boolean mAdViewVisibleButInBackground;

    // Callbacks run on appear, on disappear, and on dispose if the AdView was never shown.
    private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();

    private Listener mListener;

    private InternalListener mInternalListener;

    private NativeView mNativeView;

    private Date mAdImpressionStart;

    private View mContentView;

    private boolean mDisposed;

    private RichieMraidEventProcessor mEventProcessor;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Add a callback to be called when {@link #didAppear()} is called.
     */
    void addViewDidAppearCallback(Runnable viewDidAppearCallback) {
        mViewDidAppearCallbacks.add(viewDidAppearCallback);
    }

    /**
     * Add a callback to be called when {@link #didDisappear()} is called.
     */
    void addViewDidDisappearCallback(Runnable viewDidDisappearCallback) {
        mViewDidDisappearCallbacks.add(viewDidDisappearCallback);
    }

    /**
     * Add a callback to be called when {@link #dispose()} is called before the ad view has been
     * shown with {@link #didAppear()}.
     */
    void addViewDidNotAppearCallback(Runnable viewDidNotAppearCallback) {
        mViewDidNotAppearCallbacks.add(viewDidNotAppearCallback);
    }

    /**
     * Configure the AdView.
     * <p>
     * Call this method to set the ad to display, and optional listeners if you wish to receive
     * events from the ad.
     * <p>
     * Note that AdViews are not reusable. Once an ad view has been disposed a new one needs to be
     * created.
     *
     * @param ad       the ad to display
     * @param listener listener to receive simple ad events, or null if no events are needed
     */
    public void configure(Ad ad, Listener listener) {
        configure(ad, listener, null, "");
    }

    /**
     * Configure the AdView.
     * <p>
     * Call this method to set the ad to display, and optional listeners if you wish to receive
     * events from the ad
     * <p>
     * This version of configure takes in a SlotAdFlight instead of just an Ad. This allows
     * richie-ads to integrate the ad view with raija slotviews. This is for internal Richie use
     * only.
     * <p>
     * Note that AdViews are not reusable. Once an ad view has been disposed a new one needs to be
     * created.
     *
     * @param slotAdFlight the slot ad flight to display. An ad is retrieved from the slot ad flight
     * @param listener     listener to receive simple ad events, or null if no events are needed
     */
    public void configure(SlotAdFlight slotAdFlight, Listener listener) {
        configure(slotAdFlight.getAd(), listener, null, slotAdFlight.getSlotName());
        // Registration needs the manager set by the inner configure call; that call leaves it null
        // when this view was disposed before ever being configured.
        Assertions.assertTrue(mAdManager != null);
        mAdManager.registerAdViewWithSlotAd(this, slotAdFlight);
    }

    /**
     * Configure the AdView.
     * <p>
     * This function is the for internal Richie use and allows AdView to notify richie-ads of events
     * (e.g. link clicks).
     * <p>
     * Note that AdViews are not reusable. Once an ad view has been disposed a new one needs to be
     * created.
     *
     * @param ad                  the ad to display
     * @param listener            listener to receive simple ad events, or null if no events are
     *                            needed
     * @param internalListener    listener for internal events
     * @param raijaSlotIdentifier an identifier for the raija slot that this ad is bound to
     */
    void configure(Ad ad, Listener listener,
                   InternalListener internalListener, String raijaSlotIdentifier) {
        // A disposed view also has a null mAd, so the disposed check must come first to log the
        // right error.
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
        } else if (mAd != null) {
            Log.error("An ad view is currently not reusable, please create a new one.");
        } else {
            // Both lifecycle hooks are created only for an Activity context; for any other context
            // they stay null and dispose() skips them.
            mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
            mApplicationLifecycle = createApplicationLifecycle(getContext());
            mAdManager = ad.getAdManagerInternal();
            mAd = ad;
            mListener = listener;
            mInternalListener = internalListener;
            // The event processor has to be fetched before loadAdView, which passes it on to the
            // web view it may create.
            mEventProcessor = mAdManager.getEventProcessor();
            mAdManager.registerAdView(this, raijaSlotIdentifier);
            loadAdView(mAdManager, mAd, mEventProcessor);
        }
    }

    /**
     * Call whenever the owner knows that the ad view has become visible.
     * <p>
     * Note that visibility is a bit hard to define in this context - if the ad view supports
     * WebView content then making the view visible results in a visibilitychange JavaScript event,
     * and you should base your visibility calls on this. If you are using native views, then they
     * are always visible, and the only thing that matters is whether the user knows about them.
     */
    public void didAppear() {
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
        } else if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
        } else if (mAd == null) {
            Log.error("AdView has not been configured.");
        } else {
            if (mMraidWebViewWrapper != null) {
                mMraidWebViewWrapper.didAppear();
            }
            // The impression start is taken here; didDisappear and onDetachedFromWindow measure
            // the impression duration from it.
            mAdImpressionStart = new Date();
            mAdViewVisible = true;
            // Never reset, so once the view has appeared, dispose() will not run the didNotAppear
            // callbacks.
            mAdViewShown = true;

            for (Runnable runnable : mViewDidAppearCallbacks) {
                runnable.run();
            }
        }
    }

    /**
     * Call whenever the owner knows that the ad view has become invisible.
     * <p>
     * Note that visibility is a bit hard to define in this context - if the ad view supports
     * WebView content then making the view visible results in a visibilitychange JavaScript event,
     * and you should base your visibility calls on this. If you are using native views, then they
     * are always visible, and the only thing that matters is whether the user knows about them.
     */
    public void didDisappear() {
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
        } else if (!mAdViewVisible) {
            Log.debug("Ad view is not visible.");
        } else if (mAd == null) {
            Log.error("AdView has not been configured.");
        } else {
            if (mMraidWebViewWrapper != null) {
                mMraidWebViewWrapper.didDisappear();
            }
            // Posted before the visible flag is cleared.
            postImpression(mAd.getIdentifier());
            mAdViewVisible = false;

            for (Runnable runnable : mViewDidDisappearCallbacks) {
                runnable.run();
            }
        }
    }

    /**
     * Indicate that the ad view is no longer needed.
     * <p>
     * AdViews must be disposed, otherwise they will leak.
     * <p>
     * Note also that AdViews are not reusable, and once disposed the AdView will need to be created
     * again.
     * <p>
     * See the AdView class for more information about the lifecycle methods.
     */
    public void dispose() {
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
        } else if (mAd == null) {
            Log.error("AdView has not been configured.");
        } else {
            // Call didNotAppear callbacks if AdView wasn't shown.
            if (!mAdViewShown) {
                for (Runnable runnable : mViewDidNotAppearCallbacks) {
                    runnable.run();
                }
            }

            if (mMraidWebViewWrapper != null) {
                mMraidWebViewWrapper.dispose();
                mMraidWebViewWrapper = null;
            }
            if (mNativeView != null) {
                mNativeView.dispose();
                mNativeView = null;
            }

            if (mActivityLifecycleNotifier != null) {
                mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
                mActivityLifecycleNotifier = null;
            }

            if (mApplicationLifecycle != null) {
                mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
                mApplicationLifecycle = null;
            }

            // mInternalListener is not cleared here; its callbacks check only for null.
            mEventProcessor = null;

            mAdManager = null;

            mListener = null;

            mAd = null;

            mViewDidAppearCallbacks.clear();
            mViewDidDisappearCallbacks.clear();
            mViewDidNotAppearCallbacks.clear();

            mDisposed = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Ensure that we've been properly disposed, otherwise we will cause leaks.
            if (!mDisposed) {
                throw new IllegalStateException("Ad view has not been disposed properly!");
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching while visible records the impression, but unlike didDisappear it neither
        // notifies the web view nor runs the disappear callbacks.
        if (!mDisposed) {
            if (mAd == null) {
                Log.error("AdView has not been configured.");
            } else if (mAdViewVisible) {
                postImpression(mAd.getIdentifier());
                mAdViewVisible = false;
            }
        }
    }

    private ActivityLifecycleNotifier createActivityLifecycleNotifier(Context context) {
        ActivityLifecycleNotifier activityLifecycleNotifier = null;
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            activityLifecycleNotifier = new ActivityLifecycleNotifier(activity) {
                @Override
                void onActivityDestroyed() {
                    // Disposes automatically so that destroying the activity still releases the ad
                    // views.
                    if (!mDisposed) {
                        Log.error("Owning activity destroyed, but AdView has not been disposed. " +
                                "Disposing.");
                        AdView.this.dispose();
                    }
                }
            };
        }
        return activityLifecycleNotifier;
    }

    private ApplicationLifecycle createApplicationLifecycle(Context context) {
        ApplicationLifecycle applicationLifecycle = null;
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            Application application = activity.getApplication();
            applicationLifecycle = new ApplicationLifecycle(application, new ApplicationLifecycle.Callbacks() {
                @Override
                public void onAppToForeground() {
                    // Only a view that was visible when the app went to the background is made
                    // visible again; the flag is cleared either way.
                    if (mAdViewVisibleButInBackground) {
                        didAppear();
                    }

                    mAdViewVisibleButInBackground = false;
                }

                @Override
                public void onAppToBackground() {
                    if (mAdViewVisible) {
                        // didDisappear runs first because it clears mAdViewVisible; the flag set
                        // next records that the view should reappear.
                        didDisappear();
                        mAdViewVisibleButInBackground = true;
                    }
                }
            });
        }
        return applicationLifecycle;
    }

    private void loadAdView(final AdManagerInternal adManager, final Ad ad,
                            final RichieMraidEventProcessor eventProcessor) {
        // The manager, ad and event processor are passed in rather than read from fields, because
        // dispose() nulls those fields while the task may still be running.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                JSONObject nativeAdConfig = null;

                // Checked on the background thread and again on the main thread in onPostExecute,
                // since dispose() may run in between.
                if (!mDisposed) {
                    Log.verbose("Loading native ad config from disk.");

                    nativeAdConfig = loadNativeAdConfig(ad);
                }

                return nativeAdConfig;
            }

            @Override
            protected void onPostExecute(JSONObject nativeAdConfig) {
                if (!mDisposed) {
                    // Type 1 is the native view and is used only when the config both loads and
                    // validates; anything else falls back to the MRAID web view (type 2).
                    int adViewType = (nativeAdConfig != null && validateNativeAdConfig(nativeAdConfig)) ? Ad.NATIVE_AD : Ad.MRAID_AD;

                    switch (adViewType) {
                        case Ad.NATIVE_AD:
                            createNativeView(nativeAdConfig, adManager.getExecutor(), ad);
                            break;

                        case Ad.MRAID_AD:
                            createMraidWebView(ad, eventProcessor, adManager);
                            break;
                    }

                    // The child is added after the async load, so it is measured and laid out at
                    // the AdView's current size here.
                    if (mContentView != null) {
                        mContentView.measure(
                                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
                        );

                        mContentView.layout(0, 0, getWidth(), getHeight());
                    }
                }
            }
        }.executeOnExecutor(adManager.getExecutor());
    }

    private void createNativeView(JSONObject nativeAdConfig, Executor adAssetLoadExecutor, final Ad ad) {
        NativeView.Listener nativeAdViewListener = new NativeView.Listener() {
            @Override
            public void onLinkClicked(String linkUrl) {
                onNativeViewLinkClicked(linkUrl);
            }
        };

        mNativeView = new NativeView(getContext(), ad, nativeAdConfig, nativeAdViewListener, adAssetLoadExecutor);
        mNativeView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mNativeView);
        mContentView = mNativeView;

        // onAdLoaded is reported only once, on the first transition to loaded.
        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }
        mAdViewLoaded = true;
    }

    private void onNativeViewLinkClicked(String linkUrl) {
        // Both fields are null after dispose(), so clicks that arrive later are dropped.
        if (mEventProcessor != null && mAd != null) {
            mEventProcessor.postMraidOpenUrl(linkUrl, mAd.getIdentifier(), getContext());
        }
    }

    private static JSONObject loadNativeAdConfig(Ad ad) {
        // The config file sits in the ad's own directory.
        File adIndexFile = new File(ad.getDir(), AD_CONFIG_FILE_NAME);
        return Helpers.loadJsonObject(adIndexFile);
    }

    private static boolean validateNativeAdConfig(JSONObject adConfig) {
        // Make sure we have a valid config.
        if (adConfig == null) {
            Log.error("Missing native ad config.");
            return false;
        }

        // Make sure the config has appropriate information.
        try {
            // getInt throws when featureLevel is missing or not a number, which ends in the catch
            // below and rejects the config.
            int featureLevel = adConfig.getInt("featureLevel");
            // A level of 0 or anything above AD_CONFIG_FEATURE_LEVEL is rejected.
            if (featureLevel != 0 && featureLevel <= AD_CONFIG_FEATURE_LEVEL) {
                // OK: Feature level is supported.
            } else {
                Log.error("Native ad feature level " + featureLevel + " not supported");
                return false;
            }

            // Only the presence of "layers" is checked, not its contents.
            if (!adConfig.has("layers")) {
                Log.error("Native ad layers config is missing.");
                return false;
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config.");
            return false;
        }

        // Config is OK
        return true;
    }

    private void createMraidWebView(final Ad ad, RichieMraidEventProcessor eventProcessor,
                                    final AdManagerInternal adManager) {
        mMraidWebViewWrapper = createMraidWebView(ad, eventProcessor);
        // The web view is added to the layout at once, but it only starts loading after the MRAID
        // files have been copied in copyMraidAndStartLoading.
        addView(mMraidWebViewWrapper.getWebView());
        mContentView = mMraidWebViewWrapper.getWebView();

        copyMraidAndStartLoading(ad, adManager, mMraidWebViewWrapper);
    }

    private MraidWebViewWrapper createMraidWebView(final Ad ad, RichieMraidEventProcessor eventProcessor) {
        MraidWebViewWrapper mraidWebViewWrapper;

        mraidWebViewWrapper = new MraidWebViewWrapper(getContext(), true, eventProcessor, ad);
        mraidWebViewWrapper.getWebView().setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final MraidWebViewWrapper finalWrapper = mraidWebViewWrapper;
        MraidWebViewWrapper.Listener adViewListener = new MraidWebViewWrapper.Listener() {
            @Override
            public void onWebViewLoaded(boolean isLocalFile) {
                Log.debug("");

                if (!mDisposed) {
                    // A load from a local file clears the loaded flag, so each such load counts as
                    // a fresh load.
                    if (isLocalFile) {
                        mAdViewLoaded = false;
                    }

                    // If the owner already called didAppear before loading finished, the web view
                    // is told it appeared now.
                    if (mAdViewVisible && !mAdViewLoaded) {
                        finalWrapper.didAppear();
                    }

                    if (!mAdViewLoaded && mListener != null) {
                        mListener.onAdLoaded(mAd);
                    }
                    mAdViewLoaded = true;
                }

            }

            @Override
            public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
                Log.debug("");
                // Only flagged here; the next impression is then posted as an ad_load_failed error
                // event instead.
                mAdViewLoadFailed = true;
            }

            @Override
            public void onEventReceived(String base, String parameters) {
                Log.debug(base + ", " + parameters);

                if (mInternalListener != null) {
                    mInternalListener.onEventReceived(base, parameters);
                }
            }

            @Override
            public void onLinkClicked(String link) {
                if (mInternalListener != null) {
                    mInternalListener.onLinkClicked(link);
                }
            }

            @Override
            public void onConsoleMessage(String message) {
                if (mInternalListener != null) {
                    mInternalListener.onConsoleMessage(message);
                }
            }
        };
        mraidWebViewWrapper.setListener(adViewListener);

        // The URL is set here, but load() is called only after the copy in
        // copyMraidAndStartLoading has finished.
        mraidWebViewWrapper.setUrl(ad.getLocalIndexURL());
        return mraidWebViewWrapper;
    }

    private void copyMraidAndStartLoading(final Ad ad, final AdManagerInternal adManager,
                                          final MraidWebViewWrapper mraidWebViewWrapper) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Runs on the manager's executor off the main thread; the load in onPostExecute
                // waits for this copy to complete.
                adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (!mDisposed) {
                    Log.debug("URL: " + ad.getLocalIndexURL());
                    mraidWebViewWrapper.load();
                }
            }
        }.executeOnExecutor(adManager.getExecutor());
    }

    WebViewWrapper getWebViewWrapper() {
        // A native view has no web view, so this returns null for it.
        return (mMraidWebViewWrapper != null) ? mMraidWebViewWrapper.getWebViewWrapper() : null;
    }

    private void postImpression(String adIdentifier) {
        Log.debug("");

        // The checks run in this order, so a view that never appeared posts nothing, even if its
        // load failed.
        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
        } else if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
        } else if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
        } else if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
        } else {
            String durationAsString = getImpressionDurationAsString();

            // Duration is in seconds, for example
            // {"notificationType":"impression","duration":2.5}.
            String message = "{\"notificationType\":\"impression\",\"duration\":" + durationAsString + "}";
            mEventProcessor.handleEventMessage("richie.analyticsevent", message, null,
                    adIdentifier, getContext());
        }
    }

    private void postError() {
        if (mAdManager != null && mAd != null) {
            try {
                JSONArray type = new JSONArray().put("ad_load_failed");
                JSONObject payload = new JSONObject();
                payload.put("duration", getImpressionDurationAsString());
                payload.put("adID", mAd.getIdentifier());
                // Uses the same duration as an impression, so a failed load still records how long
                // it was on screen.
                mAdManager.addErrorAnalyticsEvent(type, payload);
            } catch (JSONException e) {
                Log.error(e);
            }
        } else {
            Log.error("AdView has not been configured.");
        }
    }

    private String getImpressionDurationAsString() {
        String durationAsString = "0";
        if (mAdImpressionStart != null) {
            // Elapsed milliseconds divided by 1000 as a double; 2500 ms gives "2.5". With no start
            // time it stays "0".
            durationAsString = String.valueOf(((double) (((new Date()).getTime()) - mAdImpressionStart.getTime())) / 1000);
        }
        return durationAsString;
    }

    /**
     * Listener for simple ad events.
     */
    public interface Listener {

        void onAdLoaded(Ad ad);

    }

    /**
     * Listener for internal ad events.
     */
    public interface InternalListener {

        void onEventReceived(String base, String parameters);

        void onLinkClicked(String link);

        void onConsoleMessage(String message);
    }

}
