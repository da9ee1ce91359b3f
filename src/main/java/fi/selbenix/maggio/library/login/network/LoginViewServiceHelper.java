/*
 * Sends the login view's network requests and reports each result asynchronously through its
 * listener interface. Both authentication overloads go through the distribution service and meet
 * in onAuthenticationRequestFinished. That method stores a bearer token or basic credentials, plus
 * the user name, in the UserProfile, passes product access JSON to the provider, and builds an
 * AuthenticationResult. Forgot-password and registration each build an in-memory POST with a JSON
 * body and attach a completion listener before queueing. On 200, 201 or 206 the listener gets the
 * Gson-parsed body; otherwise it gets null.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.provider.IDistributionServiceProvider;
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests for common operations supported in the login view configuration.
 */
public class LoginViewServiceHelper {
    /**
     * Key in the authentication response JSON whose string value becomes the token authorization.
     * When it is absent, the handler falls back to basic credentials.
     */
    private static final String MAGGIO_BEARER_TOKEN_KEY = "maggio_bearer_token";

    /**
     * Supplies the download factory and runs the forgot-password and registration requests.
     */
    private final IUrlDownloadQueue mUrlDownloadQueue;
    /**
     * Receives the rewrapped product_access JSON, or null, after a token-based sign-in.
     */
    private final ProductAccessInformationProvider mProductAccessInformationProvider;
    /**
     * A fresh anonymous service is taken from this provider for every authentication call.
     */
    private final IDistributionServiceProvider mDistributionServiceProvider;

    public LoginViewServiceHelper(IUrlDownloadQueue downloadQueue,
                                  ProductAccessInformationProvider productAccessInformationProvider,
                                  IDistributionServiceProvider distributionServiceProvider) {
        mUrlDownloadQueue = downloadQueue;
        mProductAccessInformationProvider = productAccessInformationProvider;
        mDistributionServiceProvider = distributionServiceProvider;
    }

    public interface AuthenticationListener {
        void onAuthenticationFinished(AuthenticationResult result);
    }

    /**
     * Credential sign-in. The callback captures identifier and secret so the shared handler can
     * store the identifier as user name and, if no token comes back, encode both as basic
     * authorization.
     */
    public void performAuthenticationRequest(String identifier, String secret,
                                             final UserProfile userProfile, final AuthenticationListener listener) {
        mDistributionServiceProvider.newAnonymousService().performAuthenticateRequest(identifier, secret,
                new DistributionServiceHelper.DistributionServiceCallback() {
                    @Override
                    public void onRequestFinished(URLDownload urlDownload) {
                        onAuthenticationRequestFinished(urlDownload, userProfile, identifier,
                                secret, listener, mProductAccessInformationProvider);
                    }
                });
    }

    /**
     * External-authenticator sign-in. No secret is sent, and the stored user name is built from
     * the authenticator instead of being typed by the user.
     */
    public void performAuthenticationRequest(String token, final Authenticator authenticator,
                                             final UserProfile userProfile, final AuthenticationListener listener) {
        mDistributionServiceProvider.newAnonymousService().performAuthenticateRequest(token, authenticator,
                new DistributionServiceHelper.DistributionServiceCallback() {
                    @Override
                    public void onRequestFinished(URLDownload urlDownload) {
                        // Authenticating using an external auth provider: the user name is derived
                        // from the authenticator's display name and there is no password.
                        final String userName = "fi.selbenix.maggio.library.UserProfile.extauth" + authenticator.getDisplayName();
                        final String password = null;

                        // Goes through the same handler as credential sign-in, so status handling
                        // and profile updates are identical for both paths.
                        onAuthenticationRequestFinished(urlDownload, userProfile, userName,
                                password, listener, mProductAccessInformationProvider);
                    }
                });
    }

    public interface ForgotPasswordListener {
        void onForgotPasswordFinished(ForgotPasswordResponse response);
    }

    /**
     * Chooses the outcome from the HTTP status. 200 gives SUCCESS with no error text. 401 with a
     * non-empty body gives UNAUTHORIZED with the body as error text. Anything else gives ERROR
     * with the body text. For example, 401 with an empty body and 500 both end as ERROR.
     */
    private static void onAuthenticationRequestFinished(URLDownload urlDownload,
                                                        UserProfile userProfile,
                                                        String identifier,
                                                        String secret,
                                                        AuthenticationListener listener,
                                                        ProductAccessInformationProvider productAccessInformationProvider) {
        final int statusCode = urlDownload.getHttpStatusCode();
        final boolean httpStatus200 = statusCode == 200;
        if (httpStatus200) {
            // If the UTF-8 body is not valid JSON, getJSONResponse returns null, getAuthToken then
            // returns null, and the basic-authorization branch runs.
            final JSONObject responseAsJson = getJSONResponse(new String(urlDownload.getDownloadedBytes(), Charset.forName("UTF-8")));
            final String token = getAuthToken(responseAsJson);
            // Runs before the token check, so both the token and the basic paths are recorded as a
            // signed-in success.
            LibraryAnalytics.setSignedIn(true);
            LibraryAnalytics.write(LibraryEvent.create("Sign in successful"));
            if (token != null) {
                String productAccessInformationJson = null;
                // Copies the product_access array into an object holding only that key, e.g.
                // {"product_access":[...]}. If the key is missing or not an array, the exception
                // is logged and null is handed to the provider.
                try {
                    final JSONArray productAccessJSONArray = responseAsJson.getJSONArray("product_access");
                    final JSONObject productAccessJSON = new JSONObject();
                    productAccessJSON.put("product_access", productAccessJSONArray);
                    productAccessInformationJson = productAccessJSON.toString();
                } catch (Exception e) {
                    Log.warn("Couldn't get product access info: " + e);
                }
                userProfile.setTokenAuthorization(token);
                productAccessInformationProvider.setProductAccessInformation(productAccessInformationJson);
            } else {
                // No token in the response: fall back to basic authorization
                final String credentials = NetworkUtils.encodeBasicAuthorization(identifier, secret);
                userProfile.setBasicAuthorization(credentials);
            }

            // Runs for both branches. On the external path this is the prefixed authenticator
            // name, not an email.
            userProfile.setUserName(identifier);
            final AuthenticationResult result = new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null, urlDownload);
            listener.onAuthenticationFinished(result);
        } else {
            // Only a 401 that carries a body counts as rejected credentials; its text is passed on
            // as the localized message.
            if ((urlDownload.getDownloadedBytes().length > 0) && (statusCode == 401)) {
                final String localizedError = urlDownload.getResponseAsUTF8String();
                final AuthenticationResult result = new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED, localizedError, urlDownload);
                listener.onAuthenticationFinished(result);
            } else {
                final String localizedError = urlDownload.getResponseAsUTF8String();
                final AuthenticationResult result = new AuthenticationResult(AuthenticationResult.ResultType.ERROR, localizedError, urlDownload);
                listener.onAuthenticationFinished(result);
            }
        }
    }

    /**
     * Request sending a forgot password email.
     *
     * @param email    The account email address to be sent the forgot password email.
     * @param url      The URL to send the request to.
     * @param listener A listener to receive the result (including potential error messages).
     */
    public void performForgotPasswordRequest(String email, String url,
                                             final ForgotPasswordListener listener) {
        // The URL is checked before anything is queued. An unusable string throws to the caller
        // and the listener is never invoked.
        final URL forgotPasswordURL = URLDownload.getUrlFromString(url);
        if (forgotPasswordURL == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        // The response is held in memory so the completion handler can read the downloaded bytes.
        final URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(forgotPasswordURL);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");

        // The request body's JSON shape comes from ForgotPasswordRequest's fields as Gson
        // serialises them.
        final ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(email);
        final Gson gson = new GsonBuilder().create();
        final String json = gson.toJson(forgotPasswordRequest);
        urlDownload.setBytesToUpload(json.getBytes(Charset.forName("UTF-8")));

        // The listener must be attached before queueDownload, or the completion could be missed.
        urlDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception exception) {
                final int statusCode = urlDownload.getHttpStatusCode();
                // 200, 201 and 206 count as success. Any other code, or success being false, gives
                // the listener null, e.g. a 204 reply. Callers must handle a null response.
                final boolean httpStatus200 = statusCode == 200 || statusCode == 201 || statusCode == 206;
                if (success && httpStatus200) {
                    final String responseString = new String(urlDownload.getDownloadedBytes(), Charset.forName("UTF-8"));
                    final Gson responseGson = new GsonBuilder().create();
                    // Gson returns null for an empty body, so a success status can still deliver
                    // null here.
                    final ForgotPasswordResponse response = responseGson.fromJson(responseString, ForgotPasswordResponse.class);
                    listener.onForgotPasswordFinished(response);
                } else {
                    listener.onForgotPasswordFinished(null);
                }
            }
        });

        // Logged at request start, before queueing, whatever the later outcome.
        LibraryAnalytics.write(LibraryEvent.create("Forgot password request started"));
        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    public interface RegistrationListener {
        void onRegistrationFinished(RegistrationResponse response);
    }

    /**
     * Request to register a new account.
     *
     * @param requestValues A set of values to send that will eventually register an account if the
     *                      values are valid.
     * @param url           The URL to send the request to.
     * @param listener      A listener to receive the result (including potential error messages).
     */
    public void performRegisterUserRequest(HashMap<String, String> requestValues,
                                           String url, final RegistrationListener listener) {
        // Same synchronous URL check as the forgot-password request: invalid input throws before
        // any download exists.
        final URL downloadURL = URLDownload.getUrlFromString(url);
        if (downloadURL == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        final URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(downloadURL);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");

        // Map keys become JSON property names as given, e.g. {field→value} is sent as
        // {"field":"value"}.
        final JSONObject jsonObject = new JSONObject(requestValues);
        final String json = jsonObject.toString();
        urlDownload.setBytesToUpload(json.getBytes(Charset.forName("UTF-8")));

        urlDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception exception) {
                final int statusCode = urlDownload.getHttpStatusCode();
                // Same success rule as the forgot-password request: 200, 201 or 206 with success
                // true; anything else yields null.
                final boolean httpStatus200 = statusCode == 200 || statusCode == 201 || statusCode == 206;
                if (success && httpStatus200) {
                    final String responseString = new String(urlDownload.getDownloadedBytes(), Charset.forName("UTF-8"));
                    final Gson responseGson = new GsonBuilder().create();
                    final RegistrationResponse response = responseGson.fromJson(responseString, RegistrationResponse.class);
                    listener.onRegistrationFinished(response);
                } else {
                    listener.onRegistrationFinished(null);
                }
            }
        });

        // Logged before queueing, so it records the attempt, not the result.
        LibraryAnalytics.write(LibraryEvent.create("Registration request started"));
        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    /**
     * Returns null when the response could not be parsed or lacks the bearer token key. A
     * JSONException is swallowed so the caller can fall back to basic authorization.
     */
    private static String getAuthToken(JSONObject object) {
        try {
            if (object != null) {
                return object.getString(MAGGIO_BEARER_TOKEN_KEY);
            }
        } catch (JSONException ignore) {
        }
        return null;
    }

    /**
     * Turns unparsable text into null instead of throwing, which leads the authentication handler
     * to use basic credentials.
     */
    private static JSONObject getJSONResponse(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException ignore) {
        }
        return null;
    }
}
