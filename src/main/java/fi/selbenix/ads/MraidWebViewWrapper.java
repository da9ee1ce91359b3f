/*
 * Hosts MRAID ad content in a WebViewWrapper and connects it in both directions. Messages posted
 * from page JavaScript go to a RichieMraidEventProcessor and then to the optional Listener.
 * Visibility changes, load completion and processor callbacks are pushed back into the page as
 * richie.sdk JavaScript calls. The web view clients are installed once in the constructor, and
 * didAppear and didDisappear do nothing until onPageFinished has set the loaded flag. Navigation
 * requests are sorted into modal-browser links, mailto links, external http(s) links, or loads
 * left to the web view.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.ValueCallback;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * This class implements MRAID specific parts of an WebViewWrapper.
 */
public class MraidWebViewWrapper implements RichieMraidEventProcessor.CallbackHandler {

	private final Context mContext;
	private final WebViewWrapper mWebViewWrapper;
	private final boolean mOverrideHttpUrlLoading;
    private final RichieMraidEventProcessor mEventProcessor;
    @Nullable private final Ad mAd;
    /**
     * Only load() reads this, so setUrl must come before load() or load only logs a warning.
     */
    @Nullable private String mUrl;
	/**
	 * Built on the first page finish and reused for every later adWasLoaded call.
	 */
	@Nullable private String mMraidDeviceCapabilities;
    @Nullable private Listener mListener;
    /**
     * Mirrors what the page was last told, and flips only when a JavaScript call is actually sent,
     * so a repeated didAppear or didDisappear sends nothing twice.
     */
    private boolean mVisible;
	/**
	 * Set when a page finishes loading; a file: page resets it first so each local page gets its
	 * own adWasLoaded.
	 */
	private boolean mWebViewLoaded;

	MraidWebViewWrapper(Context context, boolean overrideHttpUrlLoading,
	                    RichieMraidEventProcessor mraidEventProcessor, @Nullable Ad ad) {
		mContext = context;
		mOverrideHttpUrlLoading = overrideHttpUrlLoading;
		mEventProcessor = mraidEventProcessor;
        // Registers this wrapper so processor replies, such as global parameter lookups, are
        // evaluated in this web view.
        mEventProcessor.setCallbackHandler(this);
        // The parent directory of the ad's local index is handed to the WebViewWrapper; with no ad
        // it receives null.
        String parentDirectory = ad != null ? ad.getLocalIndex().getParent() : null;
		mWebViewWrapper = new WebViewWrapper(context, parentDirectory);
        mAd = ad;
		// Runs last, after mAd is set, so the clients installed here read final field values.
		configureWebView();
	}

    /**
     * Builds a processor with no analytics logger, so analytics notifications are dropped, and
     * with a global parameter store loaded from the given file.
     */
    public MraidWebViewWrapper(Context context, boolean overrideHttpUrlLoading, File globalParametersStorePath) {
        this(context,
             overrideHttpUrlLoading,
             new RichieMraidEventProcessor(null, readGlobalParametersStore(globalParametersStorePath)),
             null);
    }

    private static KeyValueStore readGlobalParametersStore(File path) {
        KeyValueStore store = new KeyValueStore(path, Executors.newSingleThreadExecutor(), new NormalClock());
        // Persisted values are read before the store reaches the processor, so early get requests
        // can see them.
        store.readPersistedValues();
        return store;
    }

	// Views

	public View getWebView() {
		return mWebViewWrapper.getView();
	}

	public WebViewWrapper getWebViewWrapper() {
		return mWebViewWrapper;
	}

	// State changes

	public void didAppear() {
		// A call before the page has loaded leaves mVisible false, so a later call after loading
		// still sends adBecameVisible.
		if (!mVisible) {
			if (!mWebViewLoaded) {
				Log.debug("Web view hasn't been loaded yet.");
			} else {
				mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
				mVisible = true;
			}
		}
	}

	public void didDisappear() {
		if (mVisible) {
			if (!mWebViewLoaded) {
				Log.debug("Web view hasn't been loaded yet.");
			} else {
				mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
				mVisible = false;
			}
		}
	}

	public void load() {
		if (mUrl != null) {
			mWebViewWrapper.loadUrl(mUrl);
		} else {
			Log.warn("url is null");
		}
	}

	// WebViewWrapper

	public void evaluateJavascript(String script) {
		mWebViewWrapper.evaluateJavascript(script);
	}

	public void evaluateJavascript(String script, @Nullable ValueCallback<String> resultCallback) {
		mWebViewWrapper.evaluateJavascript(script, resultCallback);
	}

	public void refresh() {
		mWebViewWrapper.refresh();
	}

	public void dispose() {
		mWebViewWrapper.dispose();
	}

	// Properties

	@Nullable
	public String getUrl() {
		return mUrl;
	}

	public void setUrl(@Nullable String url) {
		mUrl = url;
	}

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public void setDoubleTapListener(@Nullable DoubleTapListener doubleTapListener) {
        mWebViewWrapper.setDoubleTapListener(doubleTapListener);
    }

    // event processor

    @Override
    public void onCallback(String callback) {
        mWebViewWrapper.evaluateJavascript(callback);
    }

    // private

    private String getMraidDeviceCapabilities() {
      if (mMraidDeviceCapabilities != null) {
        return mMraidDeviceCapabilities;
      }

      // Example: a device with telephony, a calendar insert handler and hardware acceleration
      // gives 'storePicture','sms','tel','calendar','inlineVideo'. Each entry is single-quoted so
      // the list drops straight into a JavaScript array literal.
      String capabilities = "'storePicture'";
      if (mContext.getPackageManager() != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
        if (capabilities.length() > 0) {
          capabilities += ",";
        }
        capabilities += "'sms','tel'";
      }

      // See if we can create calendar events.
      Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
      calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
      boolean calendarAvailable = Helpers.isIntentAvailable(mContext, calendarIntent);
      if (calendarAvailable) {
        if (capabilities.length() > 0) {
          capabilities += ",";
        }
        capabilities += "'calendar'";
      }

      // Reads the view's acceleration state once, at the first page finish, and caches it with the
      // rest.
      if (mWebViewWrapper.getView().isHardwareAccelerated()) {
        capabilities += ",'inlineVideo'";
      }

      mMraidDeviceCapabilities = capabilities;
      return capabilities;
    }

	private void configureWebView() {
		configureJavascriptInterface();
		configureWebViewClient();
    }

    @NonNull
    private String getAdIdentifier() {
        return mAd != null ? mAd.getIdentifier() : "";
    }

    private void configureJavascriptInterface() {
        mWebViewWrapper.configureJavascriptInterface(new WebViewWrapper.JavascriptInterface() {
            @Override
            public void messageReceived(String base, String parameters, String callback) {
                // The processor acts before the listener hears of the event, and the ad identifier
                // is empty text when no ad was given.
                mEventProcessor.handleEventMessage(base, parameters, callback, getAdIdentifier(), mContext);
                if (mListener != null) {
                    mListener.onEventReceived(base, parameters);
                }
            }
        });
    }

	private void configureWebViewClient() {
        mWebViewWrapper.configureWebViewClients(new WebViewWrapper.WebViewClient() {
            @Override
            public void onProgressChanged(View webView, int newProgress) {
                // not implemented
            }

            @Override
            public void onPageFinished(View webView, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(View webView, String url) {
                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onReceivedError(View webView, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);
                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onConsoleMessage(View webView, String message) {
                Log.debug(message);
                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }
        });
	}

	private void onPageFinished(String url) {
		Log.debug(url);

		boolean isLocalFile = false;
		// A file: URL clears the loaded flag, so every local page finish re-sends adWasLoaded;
		// other URLs send it only on the first finish.
		if (url.startsWith("file:")) {
			mWebViewLoaded = false;
			isLocalFile = true;
		}

		if (!mWebViewLoaded) {
			String capabilities = getMraidDeviceCapabilities();
			Log.debug("Capabilities: " + capabilities);
			mWebViewLoaded = true;
			// Example: capabilities 'storePicture' give
			// richie.sdk.adWasLoaded({supports:['storePicture']}).
			mWebViewWrapper.evaluateJavascript("richie.sdk.adWasLoaded({supports:[" + capabilities + "]})");
		}

        // The listener is told on every page finish, even when adWasLoaded was not sent again.
        if (mListener != null) {
            mListener.onWebViewLoaded(isLocalFile);
        }
	}

    /**
     * Returning true keeps the web view from loading the URL itself; false lets it navigate in
     * place.
     */
    private boolean shouldOverrideUrlLoading(View webView, String url) {
        boolean overrideRequired = true;

        // Was the "richie-modal-browser://" scheme used?
        String parsedUrl = parseRichieModalBrowserScheme(url);
        // Modal-browser links are reported to the listener and then routed through the processor
        // as a synthetic mraid.open message, so they get the same analytics and handling as
        // page-initiated opens.
        if (parsedUrl != null) {
            if (mListener != null) {
                mListener.onLinkClicked(parsedUrl);
            }
            mEventProcessor.postMraidOpenUrl(parsedUrl, getAdIdentifier(), mContext);
        } else if (url.startsWith("mailto:")) {
			// mailto links open externally without notifying the listener.
			MraidSystemEvents.openUrl(url, webView.getContext());
		} else if (mOverrideHttpUrlLoading && (url.startsWith("http:") || url.startsWith("https:"))) {
            if (mListener != null) {
                mListener.onLinkClicked(url);
            }
            MraidSystemEvents.openUrl(url, webView.getContext());
		} else {
			overrideRequired = false;
		}

        return overrideRequired;
    }

    @Nullable
    private String parseRichieModalBrowserScheme(String url) {
        final String prefix = "richie-modal-browser";

        String targetScheme = null;
        String matchingPrefix = null;
        String httpsScheme = prefix + "-https://";
        String httpScheme = prefix + "-http://";
        String httplessScheme = prefix + "://";
        if (url.startsWith(httpsScheme)) {
            targetScheme = "https";
            matchingPrefix = httpsScheme;
        } else if (url.startsWith(httpScheme)) {
            targetScheme = "http";
            matchingPrefix = httpScheme;
        } else if (url.startsWith(httplessScheme)) {
            targetScheme = "http";
            matchingPrefix = httplessScheme;
        }

        if (matchingPrefix != null) {
            // replace removes every occurrence of the matched prefix in the URL, not only the
            // leading one.
            return targetScheme + "://" + url.replace(matchingPrefix, "");
        } else {
            return null;
        }
    }

    /**
     * Receives page lifecycle, load error, console, link and raw event notifications; each call is
     * skipped while no listener is set.
     */
    interface Listener {
        void onWebViewLoaded(boolean isFile);
        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);
        void onConsoleMessage(String message);
        void onLinkClicked(String url);
        void onEventReceived(String type, String data);
    }
}
