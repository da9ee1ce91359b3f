package fi.selbenix.maggio.library.login.network;

import fi.selbenix.richiekit.URLDownload;

/**
 * Outcome of an authenticate request. errorJson is the raw response body of a failed request.
 */
public class AuthenticationResult {
    public enum ResultType {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }

    public final ResultType resultType;
    public final String errorJson;
    public final URLDownload urlDownload;

    public AuthenticationResult(ResultType resultType, String errorJson, URLDownload urlDownload) {
        this.resultType = resultType;
        this.errorJson = errorJson;
        this.urlDownload = urlDownload;
    }
}
