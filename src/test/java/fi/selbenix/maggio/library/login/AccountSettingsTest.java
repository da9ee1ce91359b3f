/*
 * Drives the library screen's settings page under Robolectric against a local HTTP server, which
 * each test starts and syncs before it runs. Every test opens LibraryActivity through openLibrary,
 * which keeps the controller in mLibrary so that closeLibrary can tear it down. openSettings then
 * turns to the settings fragment and returns its view, so the test can click its rows. The locked
 * issue's encryption key, read through issueKey, shows whether the user may read that issue: it is
 * null while signed out, set after a sign-in sync and cleared again by sign-out. Issue rows are
 * read straight from the content provider, so the assertions see what the syncs stored.
 */
package fi.selbenix.maggio.library.login;

import static fi.selbenix.maggio.library.login.SignInSupport.awaitIssuesSync;
import static fi.selbenix.maggio.library.login.SignInSupport.issueKey;
import static fi.selbenix.maggio.library.login.SignInSupport.startServer;
import static fi.selbenix.maggio.library.login.SignInSupport.string;
import static fi.selbenix.maggio.library.login.SignInSupport.syncAppConfigAndIssues;
import static fi.selbenix.maggio.library.login.SignInSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.loader.IssuesQuery;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.SettingsPageFragment;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.StorageOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The account rows of the settings page: sign in, restore purchases, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * Guids of two issue rows that the before-test sync stores. The tests treat the first as
     * readable without an account and the second as needing one, judged by whether its encryption
     * key is set.
     */
    private static final String FREE_ISSUE = "sample-issue-0001";
    private static final String LOCKED_ISSUE = "sample-issue-0002";
    /**
     * Compared with the started intent's component by name alone, so the test needs no reference
     * to the reader's class.
     */
    private static final String READER = "fi.selbenix.maggio.reader.IssueReadingActivity";

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by openLibrary. It stays null in tests that never open the library, which is why
     * closeLibrary checks it before tearing down.
     */
    private ActivityController<LibraryActivity> mLibrary;

    @Before
    public void syncLibrary() throws Exception {
        // The server must be up before the sync fetches the app config and the issue list from it.
        startServer();
        syncAppConfigAndIssues();
    }

    /** Leaves the library screen, so that its receivers don't outlive the test. */
    @After
    public void closeLibrary() {
        if (mLibrary != null) {
            // Runs the remaining lifecycle steps, so the activity is destroyed before the next
            // test starts.
            mLibrary.pause().stop().destroy();
        }
    }

    private LibraryActivity openLibrary() {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        mLibrary = Robolectric.buildActivity(LibraryActivity.class).setup();
        return mLibrary.get();
    }

    private static DatabaseIssue issue(String guid) {
        // Queries the single row for this guid with the loader's own projection, so that
        // issueFromCursor finds the columns it maps. Try-with-resources closes the cursor after
        // the issue is built.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                LibraryContract.RemoteIssues.buildRemoteIssueUri(guid), IssuesQuery.PROJECTION, null, null, null)) {
            // Precondition: the guid must already have been synced, since the result of
            // moveToFirst is not checked.
            cursor.moveToFirst();
            return IssuesQuery.issueFromCursor(cursor);
        }
    }

    /** Starts the library screen and turns to its last page, the settings. */
    private static View openSettings(LibraryActivity library) throws Exception {
        ViewPager pager = library.findViewById(R.id.m_viewpager);
        // The adapter fills in the background once the config arrives. This polls until there is
        // at least one page and the last page's title is the settings title; for example, with 4
        // pages it compares the title of page 3.
        waitUntil("the settings page", () -> pager.getAdapter().getCount() > 0
                && string(R.string.ui_menu_title_settings).equals(String.valueOf(pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1))));
        // Passing false turns the page without smooth scrolling. Idling the main looper afterwards
        // lets the fragment manager attach the page's fragment and create its view.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Several fragments can be attached at once, so the settings page is picked by its type,
        // and any fragment whose view is not yet created is skipped.
        for (Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsPageFragment && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no settings page");
    }

    @Test
    public void signInFromSettings_syncsAndTheLockedIssueOpens() throws Exception {
        LibraryActivity library = openLibrary();
        // The click starts the sign-in screen. The library is then paused and stopped, as it would
        // be behind the new screen.
        openSettings(library).findViewById(R.id.sign_in_button).performClick();
        mLibrary.pause().stop();
        // getNextStartedActivity consumes the recorded intent, so later peeks see only the
        // activities started after it.
        Intent signIn = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertNull(issueKey(LOCKED_ISSUE));

        // Built from the very intent the settings row sent, so whatever that intent carries
        // reaches the sign-in screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("reader-pass");
        LinearLayout actions = login.findViewById(R.id.m_top_buttons);
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        waitUntil("the sign-in to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not route results between activities by itself. The sign-in screen's
        // result code and data are therefore handed to the library by hand before it resumes.
        shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        mLibrary.start().resume();
        // Runs what the result delivery and the resume posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        UserProfile profile = UserProfile.newInstance(mApp);
        // After sign-in the profile must hold a bearer-prefixed authorization and the typed e-mail
        // as its user name. The locked issue's key must also be present now.
        assertTrue(profile.getAuthorization().startsWith("MaggioBearer "));
        assertEquals("reader@example.com", profile.getUserName());
        assertNotNull(issueKey(LOCKED_ISSUE));

        // The null second argument passes no view. The started reader is polled for, because
        // opening the issue can finish after background work.
        library.onIssueSelected(issue(LOCKED_ISSUE), null);
        waitUntil("the issue to open", () -> shadowOf(library).peekNextStartedActivity() != null);
        assertEquals(READER, shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreFromSettings_answersUnpaid() throws Exception {
        LibraryActivity library = openLibrary();

        // With no signed-in account, restoring purchases must end in the restore error toast. The
        // latest toast text is polled because the answer arrives from the server asynchronously.
        openSettings(library).findViewById(R.id.restore_button).performClick();

        waitUntil("the restore error", () -> string(R.string.ui_detail_error_restore).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signOut_deletesDownloadedIssuesAndSignsOut() throws Exception {
        UserProfile profile = UserProfile.newInstance(mApp);
        // Signs in by storing the credentials directly, skipping the sign-in screen. The app then
        // resyncs, so the locked issue's key is fetched for this user.
        profile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization("reader@example.com", "reader-pass"));
        profile.setUserName("reader@example.com");
        syncAppConfigAndIssues();
        assertNotNull(issueKey(LOCKED_ISSUE));
        // The directory path is computed before the download, so the test can check both that the
        // directory appears and that sign-out removes it.
        File downloaded = DataStorage.issueDownloadDir(mApp, StorageOption.INTERNAL, issue(FREE_ISSUE).id);
        LibraryActivity library = openLibrary();
        // Selecting the free issue ends in a started reader. That start is the signal that the
        // download directory is filled.
        library.onIssueSelected(issue(FREE_ISSUE), null);
        waitUntil("the download", () -> shadowOf(library).peekNextStartedActivity() != null);
        assertTrue(downloaded.isDirectory());

        View settings = openSettings(library);
        // While signed in, the account row shows the stored user name.
        assertEquals("reader@example.com", ((TextView) settings.findViewById(R.id.account_title)).getText().toString());
        // Sign-out starts an issues sync, so the click runs inside awaitIssuesSync, which returns
        // only when that sync ends.
        awaitIssuesSync(() -> settings.findViewById(R.id.sign_out_button).performClick());

        assertFalse(profile.isAuthenticated());
        // Deleting the download can finish after the sync, so it is polled separately.
        waitUntil("the downloads to be deleted", () -> !downloaded.exists());
        // The issue row itself survives sign-out; only its encryption key is cleared.
        assertEquals(LOCKED_ISSUE, issue(LOCKED_ISSUE).getGuid());
        assertNull(issueKey(LOCKED_ISSUE));
    }
}
