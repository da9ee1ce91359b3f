package fi.selbenix.maggio.library.login;



import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryTestSupport;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.stubs.AdsService;
import fi.selbenix.stubs.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Waits, texts and rows that the sign-in and purchase tests read. */
public final class SignInSupport {

    private SignInSupport() {}

    /** Starts the stand-in server, points the ads SDK at it and grants the app's permissions. */
    public static void startServer() {
        StubServer.start();
        System.setProperty("ads.baseUrl", AdsService.get().baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
    }

    /** Runs the main looper until the condition holds; the stand-in server answers on other threads. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        LibraryTestSupport.waitUntil(what, condition);
    }

    /** Syncs the app config as the launch does and waits for the issues sync that follows it. */
    public static void syncAppConfigAndIssues() throws Exception {
        awaitIssuesSync(() -> LibrarySyncHolder.INSTANCE.librarySync().syncAppConfig(true));
    }

    /** Runs the action and waits for the end of the issues sync that it starts. */
    public static void awaitIssuesSync(Runnable action) throws Exception {
        LibraryTestSupport.sync(RuntimeEnvironment.getApplication(), action);
    }

    public static String string(int id) {
        return LocaleContextHolder.INSTANCE.getLocaleContext().getString(id);
    }

    /** The encryption key of an issue row: set only for the issues that the user may read. */
    public static String issueKey(String guid) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                LibraryContract.RemoteIssues.buildRemoteIssueUri(guid),
                new String[]{LibraryContract.RemoteIssues.ENCRYPTION_KEY}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The texts of a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the alert shown last, or an empty list. */
    public static List<String> alertTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }
}
