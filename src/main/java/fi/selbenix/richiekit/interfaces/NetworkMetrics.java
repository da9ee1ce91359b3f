package fi.selbenix.richiekit.interfaces;

import java.net.URL;
import java.util.Map;

import okhttp3.Request;

/**
 * Told about each finished HTTP exchange; may also add to each request before it is sent.
 */
public interface NetworkMetrics
{
    void onFinished(URL url, String method, int responseCode, Map<String, String> requestHeaders,
                    Map<String, String> responseHeaders, long latencyMs, long bytesSent, long bytesReceived);

    void configureRequest(Request.Builder builder);
}
