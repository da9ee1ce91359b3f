/*
 * Builds downloads and OkHttp request builders that all carry the same three identifying headers,
 * and feeds finished-request metrics into an analytics plugin. Each download made here registers
 * this object as its network-metrics receiver, so completion reports come back through onFinished
 * and are logged as networking events. One download queue, owned by the instance, supplies the
 * HTTP client and runs queued downloads. The object also serves as its own download factory, so
 * downloads built through that factory are set up the same way. The application context is kept
 * only to compute the user agent.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import fi.selbenix.richiekit.HeaderUtils;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.net.URL;
import java.util.Map;

public class AppdataNetworking extends IAppdataNetworking
{
    private static final String HEADER_USER_AGENT     = "User-Agent";
    private static final String HEADER_SDK_VERSION    = "Richie-SDK-Version";
    private static final String HEADER_SDK_PLATFORM   = "Richie-SDK-Platform";

    // Members
    private final IUrlDownloadQueue mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue");
    /**
     * Obtained by casting getApplicationContext(), so the context passed in must belong to an
     * Application or the constructor throws ClassCastException.
     */
    private Application mApplication;
    private AppdataNetworkingAnalytics mNetworkingAnalytics;


    public AppdataNetworking(Context context)
    {
        mNetworkingAnalytics = new AppdataNetworkingAnalytics(context);
        mApplication = (Application) context.getApplicationContext();
    }


    @Override
    public EventStorePlugin getEventStorePlugin()
    {
        return mNetworkingAnalytics;
    }

    @Override
    public OkHttpClient getHttpClient()
    {
        return mDownloadQueue.getHttpClient();
    }

    @Override
    public URLDownload downloadToMemory(URL url)
    {
        URLDownload download = new URLDownload(url);
        // Headers and metrics are attached here, before the caller queues the download, so every
        // request made through this factory reports back to onFinished.
        configureURLDownload(download);
        return download;
    }

    @Override
    public URLDownload downloadToFile(URL url, File destinationFile)
    {
        URLDownload download = new URLDownload(url, destinationFile);
        configureURLDownload(download);
        return download;
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory()
    {
        // The factory is this object, so downloads created through it go through downloadToMemory
        // or downloadToFile above and get the same headers and metrics hookup.
        return this;
    }

    @Override
    public void queueDownload(URLDownload download)
    {
        mDownloadQueue.queueDownload(download);
    }

    @Override
    public void onFinished(URL url, String method, int responseCode, Map<String, String> requestHeaders, Map<String, String> responseHeaders, long latency, long sent, long received)
    {
        // Called once per finished request by downloads registered in configureURLDownload; the
        // values are turned into an event row by the analytics plugin.
        mNetworkingAnalytics.logNetworkEvent(url, method, responseCode, requestHeaders, responseHeaders, latency, sent, received);
    }


    @Override
    public void configureRequest(Request.Builder builder)
    {
        // Headers
        String userAgentHeader = getUserAgent();
        String sdkVersion = getSdkVersion();
        String reportedPlatform = getSdkPlatform();

        // OkHttp's header builder rejects characters outside printable ASCII, so the user agent is
        // converted first; the SDK version and platform strings are passed through unchanged.
        if (userAgentHeader != null) {
            userAgentHeader = HeaderUtils.lossyConvertToAscii(userAgentHeader);
        }

        builder.header(HEADER_USER_AGENT, userAgentHeader);
        builder.header(HEADER_SDK_VERSION, sdkVersion);
        builder.header(HEADER_SDK_PLATFORM, reportedPlatform);
    }

    // Private
    private void configureURLDownload(URLDownload download)
    {
        // Registering this object is what makes onFinished fire, and so what produces networking
        // events for this download.
        download.setNetworkMetrics(this);

        // Headers
        String userAgentHeader = getUserAgent();
        String sdkVersion = getSdkVersion();
        String reportedPlatform = getSdkPlatform();

        download.setRequestHeader(HEADER_USER_AGENT, userAgentHeader);
        download.setRequestHeader(HEADER_SDK_VERSION, sdkVersion);
        download.setRequestHeader(HEADER_SDK_PLATFORM, reportedPlatform);
    }

    private String getUserAgent() {
        return UserAgent.INSTANCE.getUserAgent(mApplication);
    }

    private static String getSdkVersion()
    {
        return RichieConstants.SDK_VERSION;
    }

    private static  String getSdkPlatform()
    {
        // Fixed platform value sent in the Richie-SDK-Platform header on every request.
        return "android";
    }
}
