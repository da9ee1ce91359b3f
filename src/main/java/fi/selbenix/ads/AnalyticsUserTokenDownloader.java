/*
 * Requests an analytics user token by POSTing to a configured URL through a download queue, and
 * passes the "token" field of the JSON reply to the registered TokenListener. mFetching stops a
 * second request from being queued while one is pending. It is cleared in the completion callback
 * whatever the outcome.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;

import org.json.JSONObject;

class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
	private final IUrlDownloadQueue mDownloadQueue;
	private final String mTokenUrl;
	private TokenListener mTokenListener;
	/** Set on the main thread while a token request runs, so a second one is not sent. */
	private boolean mFetching;

	/* package local */
	AnalyticsUserTokenDownloader(String tokenUrlString, IUrlDownloadQueue downloadQueue) {
		mDownloadQueue = downloadQueue;
		mTokenUrl = tokenUrlString;
	}

	@Override
	public void setTokenListener(TokenListener tokenListener) {
		mTokenListener = tokenListener;
	}

	@Override
	public void fetchUserToken() {
		if (mFetching) {
			return;
		}
		URL url = URLDownload.getUrlFromString(mTokenUrl);

		if (url == null) {
			Log.error("Invalid URL.");
			return;
		}

		final URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
		tokenRequest.setContentType("application/x-www-form-urlencoded");
		tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);

		tokenRequest.setListener(new URLDownload.Listener() {
			@Override
			public void onCompletion(URLDownload download, boolean success, Exception exception) {
				// Cleared before the response is checked, so a failed request still allows a retry
				// on the next fetchUserToken call.
				mFetching = false;
				String responseData = tokenRequest.getResponseAsUTF8String();
				if (responseData != null) {
					tokenDownloaded(tokenRequest.getResponseAsUTF8String());
				}
			}
		});

		// Set just before queuing; an invalid URL returns earlier and leaves it false.
		mFetching = true;
		mDownloadQueue.queueDownload(tokenRequest);
	}

	private void tokenDownloaded(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// A missing "token" field or invalid JSON throws and is only logged, so the listener
			// is not called.
			String userToken = json.getString("token");
			Log.debug("Got user token.");
			if (mTokenListener != null) {
				mTokenListener.onReceivedToken(userToken);
			}
		} catch (Exception e) {
			Log.warn(e.toString());
		}
	}
}
