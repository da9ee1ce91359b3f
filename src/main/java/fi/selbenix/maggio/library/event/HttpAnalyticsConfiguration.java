package fi.selbenix.maggio.library.event;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Gson-mapped "analytics_configuration" of the app config: for each library event name, the HTTP
 * requests to send.
 */
public class HttpAnalyticsConfiguration {

    public Map<String, List<HttpAnalyticsEvent>> events;

    /**
     * 0: each event's body template is filled in; any other value: the body is the event context
     * as a JSON object.
     */
    @SerializedName("renderer_type")
    public int rendererType;

    public int getRendererType() {
        return rendererType;
    }
}
