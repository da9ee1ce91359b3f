/*
 * Lets a listener follow a response body as it is read. intercept proceeds with the request first.
 * It swaps in a wrapping body only when the request's tag is a ProgressListener and the response
 * has a body. The wrapper takes its type and length from the original body and builds one buffered
 * source lazily, which counts the bytes as the caller pulls them.
 */
package fi.selbenix.richiekit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports the bytes read from a response body to the request's {@link ProgressListener} tag.
 * Requests tagged otherwise pass through unchanged.
 */
class ProgressInterceptor implements Interceptor
{
    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Response response = chain.proceed(chain.request());
        Object tag = chain.request().tag();
        if (!(tag instanceof ProgressListener) || response.body() == null)
        {
            return response;
        }
        return response.newBuilder().body(new ProgressResponseBody(response.body(), (ProgressListener) tag)).build();
    }

    private static class ProgressResponseBody extends ResponseBody
    {
        private final ResponseBody mBody;
        private final ProgressListener mListener;
        private BufferedSource mSource;

        ProgressResponseBody(ResponseBody body, ProgressListener listener)
        {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType()
        {
            return mBody.contentType();
        }

        @Override
        public long contentLength()
        {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source()
        {
            // Built once and then reused, so the running total carries over between calls to
            // source().
            if (mSource == null)
            {
                mSource = Okio.buffer(new ForwardingSource(mBody.source())
                {
                    long mTotalBytesRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException
                    {
                        long bytesRead = super.read(sink, byteCount);
                        // -1 marks the end of the body. The total is left unchanged, but the
                        // listener is still called, so it hears the final total again at the end.
                        if (bytesRead != -1)
                        {
                            mTotalBytesRead += bytesRead;
                        }
                        // The length is -1 when the body's size is unknown, so a listener cannot
                        // always turn this into a fraction.
                        mListener.onProgressUpdate(mTotalBytesRead, mBody.contentLength());
                        return bytesRead;
                    }
                });
            }
            return mSource;
        }
    }
}
