package fi.selbenix.ads.interfaces;

import android.content.Context;

public interface IUserAgent {
    /** The User-Agent header value of the SDK's requests; never null. */
    String getUserAgent(Context context);
}
