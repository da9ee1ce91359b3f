/*
 * fetchUserToken requests a token; the token arrives at the TokenListener given through
 * setTokenListener.
 */
package fi.selbenix.ads.interfaces;

public interface IAnalyticsUserTokenDownloader {
    interface TokenListener {
        void onReceivedToken(String userToken);
    }

    void setTokenListener(TokenListener tokenListener);

    void fetchUserToken();
}
