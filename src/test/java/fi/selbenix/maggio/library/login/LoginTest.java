/*
 * Exercises LoginActivity in its modes: sign-in, forgotten password, registration, deep-link token
 * and external authenticators. It runs under Robolectric against the local server, whose user
 * records decide which credentials pass. Each test first starts that server, syncs the app config
 * and issues, and keeps a UserProfile for checking what sign-in stored. Screens are opened with
 * openLogin and driven through type, pressAction and pressBottomButton. Results are read from
 * field errors, the last shown alert, the activity's result code and the locked issue's encryption
 * key. Server answers arrive on other threads, so most checks poll with waitUntil.
 */
package fi.selbenix.maggio.library.login;

import static fi.selbenix.maggio.library.login.SignInSupport.alertTexts;
import static fi.selbenix.maggio.library.login.SignInSupport.issueKey;
import static fi.selbenix.maggio.library.login.SignInSupport.string;
import static fi.selbenix.maggio.library.login.SignInSupport.syncAppConfigAndIssues;
import static fi.selbenix.maggio.library.login.SignInSupport.texts;
import static fi.selbenix.maggio.library.login.SignInSupport.waitUntil;
import static fi.selbenix.maggio.library.login.SignInSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.login.authentication.AuthenticatorCreator;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The sign-in screen against the stand-in server, with the users of stubs/data/users.json. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * An issue whose encryption key is present only once a signed-in user may read it.
     */
    private static final String LOCKED_ISSUE = "sample-issue-0002";

    /**
     * Read after the login screen acts; it shows whatever sign-in or registration saved.
     */
    private UserProfile mProfile;

    @Before
    public void syncLibrary() throws Exception {
        SignInSupport.startServer();
        syncAppConfigAndIssues();
        // The unknownExternalAuthenticator test also reads the synced app config through this
        // profile.
        mProfile = UserProfile.newInstance(RuntimeEnvironment.getApplication());
    }

    private static LoginActivity openLogin(Uri data) {
        // A null data Uri opens the plain sign-in screen. The explicit class skips intent
        // resolution, unlike the deep-link test, which resolves through the manifest.
        Intent intent = new Intent(Intent.ACTION_VIEW, data, RuntimeEnvironment.getApplication(), LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** The action button of the shown item is the last of the top buttons. */
    private static void pressAction(Activity activity) {
        LinearLayout top = activity.findViewById(R.id.m_top_buttons);
        // Which action this button performs depends on the screen's mode: signing in, sending a
        // reset mail or registering.
        top.getChildAt(top.getChildCount() - 1).performClick();
    }

    private static void pressBottomButton(Activity activity, int title) {
        // Finds the bottom button by its localized title. withText returns null for an unknown
        // title, so a missing button fails here with a NullPointerException.
        withText(activity.findViewById(R.id.m_bottom_buttons), string(title)).performClick();
    }

    @Test
    public void wrongPassword_showsIncorrectPasswordAndStaysSignedOut() throws Exception {
        LoginActivity activity = openLogin(null);

        type(activity, R.id.m_email, "reader@example.com");
        // A password the server rejects for this user.
        type(activity, R.id.m_password, "wrong");
        pressAction(activity);

        // The error appears in an alert only after the server answers, so the alert texts are
        // polled.
        waitUntil("the error alert", () -> alertTexts().contains(string(R.string.ui_error_incorrect_password)));
        // The screen stays open and nothing is stored as credentials.
        assertFalse(activity.isFinishing());
        assertFalse(mProfile.isAuthenticated());
    }

    @Test
    public void emptyFields_areRefusedWithTheirMessages() {
        LoginActivity activity = openLogin(null);
        EditText user = activity.findViewById(R.id.m_email);
        EditText password = activity.findViewById(R.id.m_password);

        // With both fields empty, the required-field error is set on the e-mail field. The check
        // is local and synchronous, so no waiting is needed.
        pressAction(activity);
        assertEquals(string(R.string.ui_error_field_required), String.valueOf(user.getError()));

        type(activity, R.id.m_email, "reader@example.com");
        pressAction(activity);
        // Once the e-mail is filled, its error is cleared, and the empty password gets the
        // incorrect-password text rather than the required one.
        assertNull(user.getError());
        assertEquals(string(R.string.ui_error_incorrect_password), String.valueOf(password.getError()));
        assertFalse(mProfile.isAuthenticated());
    }

    @Test
    public void forgotPassword_showsTheSuccessTextOrTheServersError() throws Exception {
        LoginActivity activity = openLogin(null);
        pressBottomButton(activity, R.string.ui_button_title_forgot_password);
        // The forgot-password mode reuses the e-mail field with a different hint.
        assertEquals(string(R.string.ui_login_prompt_email), String.valueOf(((EditText) activity.findViewById(R.id.m_email)).getHint()));

        // The success alert still comes with surrounding spaces in the address, so those spaces
        // don't stop it from matching a known user.
        type(activity, R.id.m_email, " reader@example.com ");
        pressAction(activity);
        waitUntil("the success alert", () -> alertTexts().contains(string(R.string.ui_forgot_email_success)));

        type(activity, R.id.m_email, "nobody@example.com");
        pressAction(activity);
        // For an unknown address, the alert shows the server's own message text rather than a
        // localized string.
        waitUntil("the server's error", () -> alertTexts().contains("No account was found for this e-mail address"));
    }

    @Test
    public void register_signsInWithTheReturnedCredentials() throws Exception {
        LoginActivity activity = openLogin(null);
        // Switches to registration, which reuses the same fields and action button.
        pressBottomButton(activity, R.string.ui_button_title_register);

        type(activity, R.id.m_email, "new.reader@example.com");
        type(activity, R.id.m_password, "new-pass");
        pressAction(activity);

        waitUntil("the registration to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // After registration the profile holds a Basic authorization built from the typed values:
        // base64 of "e-mail:password" without line breaks.
        assertEquals("Basic " + Base64.encodeToString("new.reader@example.com:new-pass".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                mProfile.getAuthorization());
    }

    @Test
    public void deepLinkWithToken_signsIn() throws Exception {
        // Obtains a genuine bearer token first, by calling the authenticate endpoint with a known
        // user's Basic credentials, so the deep link carries a token the server accepts.
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.start().baseUrl() + "dist/authenticate/").openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("reader@example.com:reader-pass".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        String token;
        // The token is read from a field of the JSON body. Try-with-resources closes the stream.
        try (InputStream in = connection.getInputStream()) {
            token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("maggio_bearer_token");
        }

        // The link comes from outside the app: the system resolves it through the manifest's intent filters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("yourpublication://preview?displayname=Reader&token=" + token))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity returns the activity whose intent filter matches the link's scheme and
        // the browsable category. Its names are set on the intent so the built activity receives
        // exactly this link. If no filter matches, this line fails with a NullPointerException.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setClassName(target.packageName, target.name);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, link).setup().get();

        // The screen signs in with the token on its own and finishes. The displayname parameter
        // becomes the user name, and the locked issue's key shows that the user may read it.
        waitUntil("the deep-link sign-in to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Reader", mProfile.getUserName());
        assertNotNull(issueKey(LOCKED_ISSUE));
    }

    @Test
    public void unknownExternalAuthenticator_isSkipped() {
        // Adds two things to the stored config: an external authenticator whose identifier the
        // app's resource list lacks, and a login item pointing to it.
        JsonObject config = new JsonParser().parse(mProfile.getString(UserProfile.KEY_APP_CONFIG)).getAsJsonObject();
        JsonArray authenticators = new JsonArray();
        JsonObject partner = new JsonObject();
        partner.addProperty("identifier", "partner");
        authenticators.add(partner);
        config.add("external_authenticators", authenticators);
        JsonObject item = new JsonObject();
        item.addProperty("type", "sign_in_external");
        item.addProperty("title", "Partner sign-in");
        item.addProperty("external_authenticator", "partner");
        config.getAsJsonObject("loginview_configuration").getAsJsonArray("items").add(item);
        // Stores the edited config and rebuilds the authenticators from the resource list and the
        // config's entries, so the login screen is built from both.
        AppConfigUpdate.INSTANCE.setAppConfig(config.toString(), null);
        AuthenticatorCreator.createAuthenticators(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.m_external_authenticators),
                mProfile.getAppConfig().externalAuthenticators, RuntimeEnvironment.getApplication());

        LoginActivity activity = openLogin(null);

        // The bottom buttons still include register, but no button appears for the item whose
        // authenticator is unknown.
        java.util.List<String> bottom = texts(activity.findViewById(R.id.m_bottom_buttons));
        assertTrue(bottom.contains(string(R.string.ui_button_title_register)));
        assertFalse(bottom.contains("Partner sign-in"));
    }
}
