/*
 * Sends push-token registration, deregistration and acknowledgement requests as JSON POST bodies
 * through an IUrlDownloadQueue, from one enum singleton. configure must come first: each public
 * request method throws IllegalStateException until both the profile and the queue are set. Target
 * URLs come from the UserProfile's push configuration; while it gives none, requests wait in
 * mDeferredRequests. onAppConfigUpdated, reached through the listener registered in configure,
 * sends them again. Downloads are built and queued on the main thread, and their outcome is only
 * logged.
 */
package fi.selbenix.maggio.library.notifications;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public enum NotificationRequestHandler implements UserProfile.AppConfigListener {
    INSTANCE;

    public static final int REQUEST_TYPE_REGISTER = 0;
    public static final int REQUEST_TYPE_DEREGISTER = 1;
    public static final int REQUEST_TYPE_ACKNOWLEDGE = 2;

    /**
     * Source-only marker for the int request-type parameters and fields below, whose values are
     * the three constants above.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestType {
    }

    private IUrlDownloadQueue mDownloadQueue;
    private UserProfile mUserProfile;
    /**
     * Requests that had no URL when sent, in the order they arrived.
     */
    private final List<Request> mDeferredRequests = new ArrayList<>();

    public final void configure(UserProfile userProfile, IUrlDownloadQueue downloadQueue) {
        // A second configure with both set only logs; the new arguments are ignored and the
        // listener is not added twice.
        if (mUserProfile != null && mDownloadQueue != null) {
            Log.warn("Instance has already been configured.");
            return;
        }
        mUserProfile = userProfile;
        mUserProfile.addAppConfigListener(this);
        mDownloadQueue = downloadQueue;
    }

    public final void registerToken(JSONObject params) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        Log.debug("");

        Request request = new Request(REQUEST_TYPE_REGISTER, params);
        // Sent at once or deferred, depending on whether the configuration yields a URL now.
        sendRequest(request);
    }

    public final void deregisterToken(JSONObject params) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        Log.debug("");

        Request request = new Request(REQUEST_TYPE_DEREGISTER, params);
        sendRequest(request);
    }

    public final void acknowledge(JSONObject params) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        Log.debug("");

        Request request = new Request(REQUEST_TYPE_ACKNOWLEDGE, params);
        sendRequest(request);
    }

    private void sendRequest(Request request) {
        String url = getRequestUrl(request.getRequestType());
        if (url != null) {
            queueDownload(request, url);
        }
        else {
            deferRequestUntilUserProfileUpdate(request);
        }
    }

    /**
     * Register and deregister both post to registrationUrl, and acknowledge posts to
     * acknowledgementUrl. A missing configuration, a null URL in it, or an unknown type gives
     * null, which makes sendRequest defer.
     */
    private String getRequestUrl(@RequestType int type) {
        if (mUserProfile == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        PushNotificationsConfiguration pushNotificationsConfiguration = mUserProfile.getPushNotificationsConfiguration();

        if (pushNotificationsConfiguration != null) {
            switch (type) {
                case REQUEST_TYPE_REGISTER:
                    return pushNotificationsConfiguration.registrationUrl;
                case REQUEST_TYPE_DEREGISTER:
                    return pushNotificationsConfiguration.registrationUrl;
                case REQUEST_TYPE_ACKNOWLEDGE:
                    return pushNotificationsConfiguration.acknowledgementUrl;
                default:
                    return null;
            }
        }
        return null;
    }

    private void queueDownload(final Request request, final String url) {
        if (mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }

        Log.debug("Queueing request: " + request);

        // Posted to the main Looper so the download is built and queued there, whatever thread
        // called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                URL download_url = URLDownload.getUrlFromString(url);
                // An unparsable URL drops the request after a warning; it is neither deferred nor
                // retried.
                if (download_url == null) {
                    Log.warn("Invalid URL.");
                    return;
                }

                URLDownload urlDownload = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(download_url);

                urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
                urlDownload.setContentType("application/json");
                // The JSON body is sent as UTF-8 bytes, matching the application/json content
                // type.
                urlDownload.setBytesToUpload(request.getBody().toString().getBytes(Charset.forName("UTF-8")));
                urlDownload.setListener(new URLDownload.Listener() {
                    @Override
                    public void onCompletion(URLDownload download, boolean success, Exception error) {
                        int code = download.getHttpStatusCode();
                        // Only statuses 200, 201 and 206 with a successful transfer count as sent;
                        // for example a 204 is logged as a failure. Neither case re-sends.
                        boolean requestedOk = (success && (code == 200 || code == 201 || code == 206));
                        if (requestedOk) {
                            Log.debug("Request sent successfully: " + request);
                        } else {
                            Log.debug("Sending request failed: " + request);
                        }
                    }
                });

                mDownloadQueue.queueDownload(urlDownload);
            }
        });
    }

    private void deferRequestUntilUserProfileUpdate(Request request) {
        Log.debug("Deferring request: " + request);
        mDeferredRequests.add(request);
    }

    @Override
    public final void onAppConfigUpdated() {
        Log.debug("");
        if (mDeferredRequests.size() > 0) {
            Log.debug("Sending deferred requests.");
            // requests that still have no URL are deferred again into the emptied list
            List<Request> requests = new ArrayList<>(mDeferredRequests);
            mDeferredRequests.clear();
            for (Request request : requests) {
                sendRequest(request);
            }
        }
    }

    /**
     * Pairs a request type with its body; toString feeds the log lines above.
     */
    private static class Request {
        private final JSONObject mBody;
        @RequestType
        private final int mRequestType;

        public Request(@RequestType int requestType, JSONObject body) {
            mRequestType = requestType;
            mBody = body;
        }

        public JSONObject getBody() {
            return mBody;
        }

        @RequestType
        public int getRequestType() {
            return mRequestType;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "mBody=" + mBody +
                    ", mRequestType=" + mRequestType +
                    '}';
        }
    }
}
