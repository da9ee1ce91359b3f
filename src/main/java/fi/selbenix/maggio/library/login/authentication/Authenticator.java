package fi.selbenix.maggio.library.login.authentication;

import android.app.Activity;
import android.content.Intent;

/**
 * An external identity provider: it signs the user in on its own and hands back a token that is
 * sent to the authenticate service under its authorization scheme.
 */
public interface Authenticator {
    interface ResultListener {
        void onSuccess(String token);

        void onError(boolean cancelled, Exception exception);
    }

    String getDisplayName();

    String getAuthorizationHeaderScheme();

    void startLogin(Activity activity, ResultListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
