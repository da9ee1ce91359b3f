package fi.selbenix.richiekit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.URL;

/**
 * Only checks redirect responses and returns them unchanged. It allows same-scheme and
 * http-to-https redirects and throws on any other scheme change, such as https to http.
 */
class SslRedirectInterceptor implements Interceptor
{
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);

        if (response == null) {
            throw new IOException();
        }

        int responseCode = response.code();
        URL previousUrl = request.url().url();

        if (isRedirectHttpStatusCode(responseCode)) {
            String url = response.header("Location");

            Log.debug("HTTP Redirect (" + responseCode + ") from '" + previousUrl + "' to '" + url + "'");
            // Location may be relative, so it is resolved against the request URL.
            URL nextUrl = new URL(previousUrl, url);

            if (request.tag() instanceof URLDownload) {
                URLDownload download = (URLDownload) request.tag();
                // The redirect is recorded on the download before the scheme check, even if the
                // redirect is then refused.
                CallbackProcessor.updateDownloadWithResponse(download, response);
            }

            boolean allowRedirect = false;

            if (previousUrl.getProtocol().equals(nextUrl.getProtocol()))
            {
                // redirection from http to http, or from https to https
                allowRedirect = true;
            }
            else if (previousUrl.getProtocol().equals("http") &&
                     nextUrl.getProtocol().equals("https"))
            {
                // redirection from http to https, this should be ok
                allowRedirect = true;
            }

            if (!allowRedirect)
            {
                // Do not allow any other scheme change, such as https to http
                response.close();
                throw new IOException("HTTP scheme changed, not allowing redirect");
            }
        }

        return response;
    }

    /**
     * Only 301, 302, 303, 307 and 308 are checked. Other codes pass through without a
     * scheme check.
     */
    private static boolean isRedirectHttpStatusCode(int responseCode) {
        boolean redirect = false;

        switch (responseCode) {
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                redirect = true;
                break;
            default:
                break;
        }

        return redirect;
    }
}
