/*
 * Sends the e-mail and password as a Basic Authorization header to the author service's
 * authenticate endpoint through the shared appdata download queue, keeping the response in memory.
 * On HTTP 200 it stores the raw response body in the user profile under the auth-response key,
 * where AccountPickerActivity later reads the accounts. It also stores the header and uses the
 * e-mail as user name. Any other outcome hides the progress view and shows an alert.
 */
package fi.selbenix.maggio.library.preview.ui;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

/**
 * The sign-in screen of a preview deployment: an author signs in at the author service, whose
 * response lists the accounts to pick from.
 */
public class AuthorLoginActivity extends LoginActivity {

    @Override
    public void performAuthenticationRequest(final String email, final String password) {
        showProgressView(true);
        final IUrlDownloadQueue queue = AppdataNetworkingHolder.INSTANCE.getAppdataNetworking();
        final URLDownload download = queue.getUrlDownloadFactory().downloadToMemory(
                URLDownload.getUrlFromString(PreviewConstants.AUTHOR_ENDPOINT + "/authenticate/"));
        // Built once and used both for the request and for the stored credentials, so the stored
        // header is exactly the one the server accepted.
        final String authorization = NetworkUtils.encodeBasicAuthorization(email, password);
        download.setRequestHeader("Authorization", authorization);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception error) {
                // Only a 200 counts as signed in; any other status, or a failed download, takes
                // the error branch.
                if (success && urlDownload.getHttpStatusCode() == 200) {
                    // Stored before finishing, so the account list is in place when the account
                    // picker reads it.
                    mUserProfile.setString(PreviewConstants.KEY_AUTH_RESPONSE, urlDownload.getResponseAsUTF8String());
                    mUserProfile.setBasicAuthorization(authorization);
                    mUserProfile.setUserName(email);
                    finishWithOkResult();
                } else {
                    showProgressView(false);
                    // A 401 means the author service rejected the credentials, shown as a wrong
                    // password; any other status or a failed connection is shown as a connection
                    // error.
                    showExceptionAsAlert(mLocaleContext.getString(urlDownload.getHttpStatusCode() == 401
                            ? R.string.ui_error_incorrect_password : R.string.ui_error_connection_error), error);
                }
            }
        });
        // Queued only after the header and listener are set, so the completion callback is in
        // place before the download can finish.
        queue.queueDownload(download);
    }
}
