package fi.selbenix.richiekit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp drops the Authorization header when it follows a redirect to another host; this puts
 * the download's own header back on such a request.
 */
class AuthorizationKeepingInterceptor implements Interceptor
{
    private static final String AUTHORIZATION = "Authorization";

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        if (request.tag() instanceof URLDownload && request.header(AUTHORIZATION) == null)
        {
            String authorization = ((URLDownload) request.tag()).getRequestHeader(AUTHORIZATION);
            if (authorization != null)
            {
                request = request.newBuilder().header(AUTHORIZATION, HeaderUtils.lossyConvertToAscii(authorization)).build();
            }
        }
        return chain.proceed(request);
    }
}
