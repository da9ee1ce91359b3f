/*
 * Turns a URLDownload into an OkHttp request: URL, ASCII-converted headers, a Range header for
 * resuming into an existing file, and a body for POST and DELETE. The download itself is set as
 * the request tag, which RetryInterceptor and SslRedirectInterceptor read back to update it.
 */
package fi.selbenix.richiekit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.util.Map;

class RequestFactory
{
    static Request createRequest(URLDownload download)
    {
        Request.Builder requestBuilder = new Request.Builder()
                .url(download.getURL())
                .tag(download);

        Map<String, String> headers = download.getRequestHeaders();

        if (headers != null)
        {
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                requestBuilder.addHeader(HeaderUtils.lossyConvertToAscii(entry.getKey()),
                                         HeaderUtils.lossyConvertToAscii(entry.getValue()));
            }
        }

        File destinationFile = download.getDestinationFile();

        // Resume from the end of an already existing destination file, if resuming is allowed.
        if (destinationFile != null && destinationFile.exists()
                && download.canTryResume())
        {
            // The bytes already on disk are the resume point, e.g. a 1024-byte file requests
            // "bytes=1024-".
            long rangeBegin = destinationFile.length();

            setRangeBegin(download, requestBuilder, rangeBegin);
        }

        // Any other method keeps the builder's default GET with no body.
        if (download.getRequestMethod() == URLDownload.RequestMethod.POST)
        {
            RequestBody body = getRequestBody(download);

            requestBuilder.post(body);
        }
        else if (download.getRequestMethod() == URLDownload.RequestMethod.DELETE)
        {
            RequestBody body = getRequestBody(download);

            requestBuilder.delete(body);
        }

        return requestBuilder.build();
    }

    private static RequestBody getRequestBody(URLDownload download)
    {
        byte[] bytes = download.getBytesToUpload();

        if (bytes == null)
        {
            // A missing upload becomes an empty body rather than none, which post and delete need.
            bytes = new byte[0];
        }

        MediaType contentType = null;

        // Without a content type the body is created with a null media type.
        if (download.getContentType() != null)
        {
            contentType = MediaType.parse(download.getContentType());
        }

        return RequestBody.create(contentType, bytes);
    }

    static void setRangeBegin(URLDownload download, Request.Builder requestBuilder,
                              long rangeBegin)
    {
        // Resume supported
        download.setRangeBeginValue(rangeBegin);

        // header replaces any earlier Range, so retries can move the start; the begin value is
        // also stored on the download for the one-byte-back retry check.
        requestBuilder.header("Range", "bytes=" + rangeBegin + "-");
    }
}
