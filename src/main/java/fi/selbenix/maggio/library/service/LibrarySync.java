/*
 * Keeps the library's app configuration and issue list in step with a distribution service, and
 * tells listeners through local broadcasts when each kind of sync starts and ends. syncAppConfig
 * fetches the configuration from the public service, stores it, and then always chains into
 * syncIssues. syncIssues throttles itself, picks an authorized or anonymous service and a GET or
 * receipt-carrying POST, and hands the response to a background executor. That executor parses the
 * issues, applies tokens, analytics attributes and access information, stores the ETag and raw
 * JSON, and records the sync time. In-flight requests are tracked in one set so cancelUpdates can
 * stop them.
 */
package fi.selbenix.maggio.library.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.IssueArchiveUpdatePolicy;
import fi.selbenix.maggio.library.io.IssuesHandler;
import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.provider.DistributionServiceProvider;
import fi.selbenix.maggio.library.ui.ProductAccessInformation;
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.IssueResourceSelector;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.Cancelable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class LibrarySync {
    /**
     * Preference key for the time, in milliseconds since the epoch, of the last issues response
     * with status 200 or 304; it is read by the throttle in syncIssues.
     */
    private static final String KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp";

    /**
     * Start and end actions carry EXTRA_SYNC_TYPE (300 for issues, 301 for app config); only the
     * end action also carries EXTRA_SYNC_SUCCESS.
     */
    public static final String ACTION_SYNC_START = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_START";
    public static final int SYNC_TYPE_ISSUES = 300;
    public static final int SYNC_TYPE_APP_CONFIG = 301;
    public static final String ACTION_SYNC_END = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_END";
    public static final String EXTRA_SYNC_TYPE = LibraryDeployment.INSTANCE.getExtraPrefix() + "SYNC_TYPE";
    public static final String EXTRA_SYNC_SUCCESS = LibraryDeployment.INSTANCE.getExtraPrefix() + "SYNC_SUCCESS";

    /**
     * 5 * 60 * 1000 = 300000 ms between unforced issue syncs.
     */
    private static final long MIN_SYNC_INTERVAL = 5 * 60 * 1000L; // 5 minutes

    private final Context mContext;
    private final Executor mBackgroundExecutor;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private final UserProfile mProfile;
    private final ProductAccessInformationProvider mProductAccessInformationProvider;
    private final AppConfigUpdate mAppConfigUpdate;
    private final DistributionServiceProvider mDistributionServiceProvider;

    /**
     * Set by the first broadcastStartSync and never cleared in this class, so only the first start
     * of either type is broadcast per instance, while every end after it is broadcast.
     */
    private boolean mSyncNotified;
    /**
     * Requests still in flight; entries are added when a request is issued and removed by its
     * callback or by cancelUpdates.
     */
    private final Set<Cancelable> mCurrentRequests = new HashSet<>();

    public LibrarySync(Context context,
        UserProfile profile,
        LocalBroadcastManager localBroadcastManager,
        AppConfigUpdate appConfigUpdate,
        ProductAccessInformationProvider productAccessInformationProvider,
        DistributionServiceProvider distributionServiceProvider,
        Executor backgroundExecutor) {
        mContext = context;
        mProfile = profile;
        mLocalBroadcastManager = localBroadcastManager;
        mAppConfigUpdate = appConfigUpdate;
        mProductAccessInformationProvider = productAccessInformationProvider;
        mDistributionServiceProvider = distributionServiceProvider;
        mBackgroundExecutor = backgroundExecutor;
    }

    /**
     * Cancels every tracked request and empties the set. If a callback later runs for a canceled
     * download, its remove finds nothing and it broadcasts a failed end.
     */
    public void cancelUpdates() {
        for (Cancelable cancelable : mCurrentRequests) {
            cancelable.cancel();
        }
        mCurrentRequests.clear();
    }

    public void syncAppConfig(final boolean forceIssuesSync) {
        // Callers must check for preview deployments first, since the call throws there before any
        // broadcast.
        if (LibraryDeployment.INSTANCE.isPreview()) {
            throw new IllegalStateException("preview does not need/support whoami");
        }

        broadcastStartSync(SYNC_TYPE_APP_CONFIG);

        final DistributionServiceHelper service = mDistributionServiceProvider.newPublicService();

        final String appId = Librarian.getApplicationIdentifier(mContext);
        final String buildVersion = Librarian.getBuildVersion(mContext);
        final String clientVersion = Librarian.getClientVersion(mContext);

        Log.debug("appId: " + appId + ", buildVersion: " + buildVersion + ", clientVersion: " + clientVersion);

        DistributionServiceHelper.DistributionServiceCallback callback = new DistributionServiceHelper.DistributionServiceCallback() {
            @Override
            public void onRequestFinished(URLDownload download) {
                // Removes by the download object, which matches an entry only if the request
                // returned at the bottom is that same object or equal to it.
                mCurrentRequests.remove(download);

                if (!download.isCanceled()) {
                    boolean success = onSyncAppConfigRequestCompleted(download);
                    broadcastEndSync(SYNC_TYPE_APP_CONFIG, success);
                    // The issues sync is chained even when storing the configuration failed;
                    // syncIssues then does its own hasAppConfig check.
                    syncIssues(forceIssuesSync, null);
                } else {
                    broadcastEndSync(SYNC_TYPE_APP_CONFIG, false);
                }
            }
        };

        Cancelable request = service.performGetAppConfigRequest(appId, clientVersion, buildVersion, callback);
        mCurrentRequests.add(request);
    }

    private boolean onSyncAppConfigRequestCompleted(final URLDownload download) {
        boolean success;

        int status = download.getHttpStatusCode();

        // A 200 with an empty body counts as failure, as does any other status, and the stored
        // configuration is left unchanged.
        if (status == 200 && download.getDownloadedBytes().length > 0) {
            String json = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
            String eTag = download.getResponseHeader("ETag");
            mAppConfigUpdate.setAppConfig(json, eTag);
            success = true;
        } else {
            Log.warn("unexpected status code from appconfig: " + status);
            success = false;
        }

        return success;
    }

    public void syncIssues(boolean force, final String purchaseDetails) {
        Log.debug("authenticated: " + mProfile.isAuthenticated() + ", force: " + force);

        // If we have purchase details, we need to form the POST request. Otherwise, a GET request will do.
        final String toPost;

        if (purchaseDetails != null) {
            // The receipt is appended to the form field as given, with no encoding here.
            toPost = "googleplayreceipt=" + purchaseDetails;
        } else {
            toPost = null;
        }

        broadcastStartSync(SYNC_TYPE_ISSUES);

        // Without a stored app configuration the sync ends at once as a failure, before the
        // throttle or any request.
        if (!mProfile.hasAppConfig()) {
            Log.warn("no appconfig present, not synchronizing issues");
            broadcastEndSync(SYNC_TYPE_ISSUES, false);
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // avoid over-frequent requests unless forced
        if (!force) {
            // With no stored time the default -1 makes deltaTS exceed the interval, so the sync
            // goes ahead.
            long lastSyncTS = prefs.getLong(KEY_LAST_SYNC_TIMESTAMP, -1L);
            long currentTS = new Date().getTime();
            long deltaTS = currentTS - lastSyncTS;

            // Requiring currentTS > lastSyncTS lets a sync through if the clock moved back.
            // Example: last sync at 10:00:00, now 10:03:00 gives deltaTS 180000 < 300000, so the
            // sync is skipped and reported as failed.
            if (currentTS > lastSyncTS && deltaTS < MIN_SYNC_INTERVAL) {
                Log.debug("skipping sync, time since last sync: " + DateUtils.formatElapsedTime(deltaTS / 1000));
                broadcastEndSync(SYNC_TYPE_ISSUES, false);
                return;
            }
        }

        final DistributionServiceHelper.DistributionServiceCallback callback = new DistributionServiceHelper.DistributionServiceCallback() {
            @Override
            public void onRequestFinished(final URLDownload download) {
                mCurrentRequests.remove(download);

                if (download.isCanceled()) {
                    broadcastEndSync(SYNC_TYPE_ISSUES, false);
                } else {
                    // Parsing, database and disk work run on the background executor, so the end
                    // broadcast for a completed issues sync is sent from that executor's thread.
                    mBackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = onSyncIssuesRequestCompleted(download);
                            broadcastEndSync(SYNC_TYPE_ISSUES, success);
                        }
                    });
                }
            }
        };

        final Cancelable request;
        final String token;

        boolean authenticated = mProfile.isAuthenticated();
        // The stored token may be null, such as before the first response has supplied one; it is
        // passed unchanged to whichever service is chosen.
        token = prefs.getString("maggio-token", null);

        if (authenticated) {
            DistributionServiceHelper service = mDistributionServiceProvider.newAuthorizedService();

            if (toPost != null) {
                request = service.performPostIssuesRequest(token, toPost, callback);
            } else {
                request = service.performGetIssuesRequest(token, callback);
            }
        } else {
            DistributionServiceHelper service = mDistributionServiceProvider.newAnonymousService();

            if (toPost != null) {
                request = service.performPostIssuesAnonymousRequest(token, toPost, callback);
            } else {
                request = service.performGetIssuesAnonymousRequest(token, callback);
            }
        }

        mCurrentRequests.add(request);
    }

    private boolean onSyncIssuesRequestCompleted(final URLDownload download) {
        final byte[] bytes = download.getDownloadedBytes();
        // An empty body other than a 304's returns false, so nothing is parsed, saved or
        // timestamped.
        if (bytes.length == 0 && download.getHttpStatusCode() != 304) return false;

        boolean success = false;

        try {
            // Starts as the stored ETag, so the 304 branch logs the one the server confirmed; the
            // 200 branch replaces it.
            String eTag = mProfile.getIssuesETag();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            int status = download.getHttpStatusCode();
            Log.debug("status is: " + status);

            switch (status) {
                case 200: {
                    InputStream in = new ByteArrayInputStream(bytes);

                    try {
                        IssueResourceSelector resourceSelector = IssueResourceSelector.from(mContext);
                        // Collects issues reported through the hook during parseAndApply, so
                        // archive policies are enforced only after parsing has finished.
                        final List<RemoteIssue> issuesWithUpdatedArchives =
                            new ArrayList<>();
                        new IssuesHandler(mContext.getContentResolver(), resourceSelector) {
                            @Override protected void onToken(String token) {
                                handleToken(token);
                            }

                            @Override protected void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes) {
                                handleAnalyticsGlobalAttributes(analyticsGlobalAttributes);
                            }

                            @Override protected void onAuthToken(String tokenAuthorization) {
                                handleAuthToken(tokenAuthorization);
                            }

                            @Override protected void onProductAccessInformation(ProductAccessInformation
                                productAccessInformation) {
                                mProductAccessInformationProvider.setProductAccessInformation(productAccessInformation);
                            }

                            @Override protected void onIssuesWithUpdatedArchives(List<RemoteIssue> issues) {
                                issuesWithUpdatedArchives.addAll(issues);
                            }
                        }.withExpectAuthorized(mProfile.isAuthenticated() && !LibraryDeployment.INSTANCE.isPreview()).parseAndApply(in);

                        for (RemoteIssue issue : issuesWithUpdatedArchives) {
                            IssueArchiveUpdatePolicy.INSTANCE.enforceUpdatePolicy(issue);
                        }

                        // The ETag is stored only after parsing and policy enforcement succeed; if
                        // either throws, the catch below leaves the old ETag, skips the file save
                        // and timestamp, and the method returns false.
                        eTag = download.getResponseHeader("ETag");
                        mProfile.setIssuesETag(eTag);
                    } finally {
                        IOUtils.close(in);
                    }

                    // A null file only skips the disk copy; the sync still counts as successful.
                    File file = DataStorage.issuesJsonFile(mContext, mProfile.storageLocation());
                    if (null != file) {
                        Helpers.saveBytesToDisk(file, bytes);
                    }
                    success = true;
                } break;
                // A 304 reaches here even with an empty body, because the early check exempts it;
                // nothing is parsed, but the timestamp is still refreshed.
                case 304:
                    Log.debug("not modified, etag: " + eTag);
                    success = true;
                    break;
                // Any other status leaves success false and records no timestamp, so the next
                // unforced call is not throttled by this attempt.
                default:
                    Log.warn("unexpected code from issues" + status);
            }

            if (status == 200 || status == 304) {
                Date now = new Date();
                prefs.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, now.getTime()).apply();
            }
        } catch (Exception e) {
            Librarian.reportException(
                "unexpected error while loading issues, http status: " + download.getHttpStatusCode() +
                    ", expected content length: " + download.getExpectedTotalContentLength() +
                    ", downloaded content length: " + download.getReceivedResponseLength(), e);
        }

        return success;
    }

    private void handleToken(String newToken) {
        // Null or empty tokens are ignored, leaving any stored token as it is.
        if (TextUtils.isEmpty(newToken)) {
            Log.debug("No token received.");
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Do not override our existing token.
        if (!prefs.contains("maggio-token")) {
            prefs.edit().putString("maggio-token", newToken).apply();
        }
    }

    private void handleAnalyticsGlobalAttributes(JSONObject globalAttributes) {
        if (globalAttributes == null) {
            return;
        }

        final String stringAttributes = globalAttributes.toString();

        if (TextUtils.isEmpty(stringAttributes)) {
            return;
        }

        // Save the global attributes in case LibraryAnalytics gets initialized.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putString("global_attributes", stringAttributes).apply();

        // Pass  the analytics information to Library Analytics. This will update the global
        // attributes immediately.
        LibraryAnalytics.setExtraGlobalAttributes(globalAttributes);
    }

    private void handleAuthToken(String token) {
        // Stored on the profile as given, including null or empty values, unlike handleToken.
        mProfile.setTokenAuthorization(token);
    }

    private void broadcastStartSync(int type) {
        // Only the first call per instance broadcasts; later start calls of either type send
        // nothing.
        if (!mSyncNotified) {
            Intent intent = new Intent(ACTION_SYNC_START);
            intent.putExtra(EXTRA_SYNC_TYPE, type);
            mLocalBroadcastManager.sendBroadcast(intent);
            mSyncNotified = true;
        }
    }

    private void broadcastEndSync(int type, boolean success) {
        // Nothing is sent if no start was ever broadcast; the flag is left set, so every later end
        // is broadcast.
        if (mSyncNotified) {
            Intent intent = new Intent(ACTION_SYNC_END);
            intent.putExtra(EXTRA_SYNC_TYPE, type);
            intent.putExtra(EXTRA_SYNC_SUCCESS, success);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }
}
