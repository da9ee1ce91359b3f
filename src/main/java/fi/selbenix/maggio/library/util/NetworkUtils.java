package fi.selbenix.maggio.library.util;

import android.util.Base64;

import fi.selbenix.maggio.library.extensions.QueryKeyValuePair;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * The whole Authorization header value, e.g. "Basic dXNlcjpwYXNz" for user and pass.
     */
    public static String encodeBasicAuthorization(String username, String password) {
        String credentials = username + ":" + password;
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The reverse of URL.queryParams(): "k=v" pairs joined by '&', a key alone when its value is
     * null.
     */
    public static String queryStringFromQueryParams(List<QueryKeyValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (QueryKeyValuePair param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(param.getKey());
            if (param.getValue() != null) {
                sb.append('=').append(param.getValue());
            }
        }
        return sb.toString();
    }
}
