/*
 * Runs inside the OkHttp chain: once the rest of the chain answers, it records the response in the
 * tagged download and notifies it, then lets the download's ResponseInterceptor decide from
 * status, method and headers whether to keep the body. Requests without a URLDownload tag pass
 * through unchanged.
 */
package fi.selbenix.richiekit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the response body of a {@link URLDownload} into memory or into its destination file when
 * the download's ResponseInterceptor asks for it. A 206 answer is written from the range start, any
 * other answer replaces the file. Bodies that are not read are closed.
 */
class BodyDownloadInterceptor implements Interceptor
{
    private static final int BUFFER_SIZE = 16 * 1024;

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (!(request.tag() instanceof URLDownload))
        {
            return response;
        }
        URLDownload download = (URLDownload) request.tag();
        // Status and headers are copied before the listener is told, so the listener sees this
        // response's values.
        CallbackProcessor.updateDownloadWithResponse(download, response);
        download.notifyListenerOnReceivedResponse();

        ResponseBody body = response.body();
        if (body == null)
        {
            return response;
        }
        if (!download.getResponseInterceptor().shouldDownloadBody(response.code(), download.getRequestMethod(), download.getResponseHeaders()))
        {
            body.close();
            return response;
        }
        try
        {
            File destination = download.getDestinationFile();
            if (destination == null)
            {
                // With no destination file, the whole body is buffered in memory in one call.
                download.setDownloadedBytes(body.bytes());
            } else
            {
                writeToFile(download, body, destination, response.code() == 206);
            }
        } finally
        {
            // The body is closed whether the read succeeds or throws.
            body.close();
        }
        return response;
    }

    private static void writeToFile(URLDownload download, ResponseBody body, File destination, boolean partial) throws IOException
    {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
        {
            throw new IOException("cannot create " + parent);
        }
        try (RandomAccessFile file = new RandomAccessFile(destination, "rw");
             InputStream in = body.byteStream())
        {
            // For a 206, the bytes before the range start are kept and anything past it is cut, so
            // a range begin of 4096 on an 8000-byte file leaves 4096 bytes and appends from there;
            // any other status sets the length to 0.
            long start = partial ? download.getRangeBeginValue() : 0L;
            file.setLength(start);
            file.seek(start);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                // Cancellation is checked once per read of up to 16 KiB, and throwing leaves the
                // bytes written so far in the file.
                if (download.isCanceled())
                {
                    throw new IOException("download canceled");
                }
                file.write(buffer, 0, read);
            }
        }
    }
}
