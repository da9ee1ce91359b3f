package fi.selbenix.maggio.library.event;

import java.util.Map;

/**
 * One HTTP request sent for a library event. The body template names context values as
 * {{AttributeName}}.
 */
public class HttpAnalyticsEvent {
    public String url;
    public String method;
    public Map<String, String> headers;
    public String body;
}
