package fi.selbenix.maggio.library;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import fi.selbenix.ads.AdsTestSupport;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in services and drives the app's syncs as its screens do. */
public final class LibraryTestSupport {
    static final String FREE_ISSUE = "sample-issue-0001";
    static final String PAID_ISSUE = "sample-issue-0002";

    private LibraryTestSupport() {
    }

    /** The started application, with the stand-in server up. */
    public static LibraryApplication application() {
        StubServer.start();
        return (LibraryApplication) RuntimeEnvironment.getApplication();
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(Context context, String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /** The end of the next sync of this type: its success. */
    private static Callable<Boolean> syncEnd(Context context, final int type, final boolean[] success) {
        final List<Intent> ends = record(context, LibrarySync.ACTION_SYNC_END);
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : ends) {
                    if (intent.getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0) == type) {
                        success[0] = intent.getBooleanExtra(LibrarySync.EXTRA_SYNC_SUCCESS, false);
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** Fetches the app config and then the issues, as the launch screen does; the issues sync's success. */
    public static boolean syncAll(Context context) throws Exception {
        return sync(context, () -> LibrarySyncHolder.INSTANCE.librarySync().syncAppConfig(true));
    }

    static boolean syncIssues(Context context) throws Exception {
        return sync(context, () -> LibrarySyncHolder.INSTANCE.librarySync().syncIssues(true, null));
    }

    /** Runs the action and waits for the end of the issues sync that it starts; that sync's success. */
    public static boolean sync(Context context, Runnable start) throws Exception {
        boolean[] success = new boolean[1];
        Callable<Boolean> end = syncEnd(context, LibrarySync.SYNC_TYPE_ISSUES, success);
        start.run();
        waitUntil("issues sync", end);
        return success[0];
    }

    /** The stored row of an issue, empty when there is none. */
    static ContentValues row(Context context, String guid) {
        ContentValues values = new ContentValues();
        LibraryContract.RemoteIssues.loadInto(context.getContentResolver(),
                LibraryContract.RemoteIssues.buildRemoteIssueUri(guid), null, values);
        return values;
    }

    /** Runs the main looper until the condition holds (at most 60 s). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        AdsTestSupport.waitUntil(what, 60000, condition);
    }
}
