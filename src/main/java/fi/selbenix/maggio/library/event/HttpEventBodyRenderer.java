package fi.selbenix.maggio.library.event;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the body of an HTTP analytics request from the event context.
 */
public class HttpEventBodyRenderer {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^}\\s]+)\\s*\\}\\}");

    private HttpEventBodyRenderer() {
    }

    /**
     * With the template renderer, each {{Name}} in the event's body is replaced by the context
     * value of that name, or by nothing when the context lacks it. Otherwise the body is the
     * context as a JSON object. A null context counts as empty.
     */
    public static byte[] renderEventBody(HttpAnalyticsEvent event, HashMap<String, String> context, boolean useTemplate) {
        Map<String, String> values = context != null ? context : new HashMap<String, String>();
        String body;
        if (useTemplate) {
            String template = event.body != null ? event.body : "";
            Matcher matcher = PLACEHOLDER.matcher(template);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String value = values.get(matcher.group(1));
                matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : ""));
            }
            matcher.appendTail(sb);
            body = sb.toString();
        } else {
            body = new JSONObject(values).toString();
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
