/*
 * Drives the purchase flow of the locked weekly issue through real activities under Robolectric:
 * the library screen selects the issue, which starts ProductDetailActivity, and that screen is
 * then built from the started intent. The test checks the purchase options and the toasts shown,
 * taps restore, and follows the sign-in button into LoginActivity. Setup starts the server and
 * syncs config and issues, so the issue row exists before the screen queries it.
 */
package fi.selbenix.maggio.library.billing;

import fi.selbenix.maggio.library.login.SignInSupport;
import static fi.selbenix.maggio.library.login.SignInSupport.string;
import static fi.selbenix.maggio.library.login.SignInSupport.syncAppConfigAndIssues;
import static fi.selbenix.maggio.library.login.SignInSupport.texts;
import static fi.selbenix.maggio.library.login.SignInSupport.waitUntil;
import static fi.selbenix.maggio.library.login.SignInSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.loader.IssuesQuery;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The purchase screen of a locked issue, with the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {
    /**
     * Assigned inside the test; closeLibrary relies on it being set.
     */
    private ActivityController<LibraryActivity> mLibrary;

    @Before
    public void syncLibrary() throws Exception {
        SignInSupport.startServer();
        syncAppConfigAndIssues();
    }

    /** Leaves the library screen, so that its receivers don't outlive the test. */
    @After
    public void closeLibrary() {
        // Lifecycle steps run in order, as the system would run them, so that the screen's
        // receivers are unregistered.
        mLibrary.pause().stop().destroy();
    }

    private static DatabaseIssue lockedIssue() {
        // Reads the paid issue with IssuesQuery's projection, so that issueFromCursor finds the
        // columns it reads.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                LibraryContract.RemoteIssues.buildRemoteIssueUri("sample-issue-0002"), IssuesQuery.PROJECTION, null, null, null)) {
            // The moveToFirst result goes unchecked, so the row must exist from the sync in setup.
            cursor.moveToFirst();
            return IssuesQuery.issueFromCursor(cursor);
        }
    }

    @Test
    public void lockedIssue_showsPurchaseOptions_andRestoreAnswersUnpaid() throws Exception {
        mLibrary = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryActivity library = mLibrary.get();
        library.onIssueSelected(lockedIssue(), null);
        // Selecting a locked issue starts the product detail screen, not the reader.
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the started intent, so the detail screen gets the issue's data URI.
        ProductDetailActivity screen = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // The options load asynchronously, so the test waits until the sign-in card becomes
        // visible.
        waitUntil("the purchase options", () -> screen.findViewById(R.id.sign_in_card_view).getVisibility() == View.VISIBLE);

        // No product is on offer: a notice, and the screen stays for sign-in and restore.
        assertEquals(string(R.string.ui_detail_error_single_update), ShadowToast.getTextOfLatestToast());
        // Every text under the container, which is also printed in the failure message of the next
        // assertion.
        List<String> shown = texts(screen.findViewById(R.id.container_view));
        assertTrue(shown.toString(), shown.contains("One issue or a subscription"));
        assertTrue(shown.contains(string(R.string.ui_sign_in_card_title)));
        assertTrue(shown.contains(string(R.string.ui_restore_button_title)));
        ImageView cover = screen.findViewById(R.id.m_image);
        // The cover loads asynchronously and counts as shown once it is a bitmap.
        waitUntil("the cover", () -> cover.getDrawable() instanceof BitmapDrawable);

        // The restore button is found by its label inside the purchases layout.
        withText(screen.findViewById(R.id.purchases_layout), string(R.string.ui_restore_button_title)).performClick();
        // Restore answers unpaid, so an error toast appears and the screen stays open.
        waitUntil("the restore error", () -> string(R.string.ui_detail_error_restore).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        TextView signInButton = screen.findViewById(R.id.sign_in_button);
        assertEquals(string(R.string.ui_library_menu_sign_in), signInButton.getText().toString());
        signInButton.performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // The sign-in intent carries the same data URI as the detail screen's own intent.
        assertEquals(intent.getData(), signIn.getData());
    }
}
