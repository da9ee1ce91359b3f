/*
 * Static helpers for app-wide concerns: reading the app identifier and package version strings,
 * removing an issue's download directory and its ads container, and reporting exceptions. The
 * version lookups report a failed package lookup and return a fixed fallback instead of throwing.
 * Exceptions go both to the local log and to the crash reporter, which setUpCrashReportSystem
 * registers together with usage metrics.
 */
package fi.selbenix.maggio.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.richiekit.Log;

import java.io.File;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.metrics.MetricsManager;

public class Librarian {
    /**
     * The crash manager uses this listener to upload crash reports automatically, without asking
     * the user.
     */
    private static CrashManagerListener sCrashManagerListener = new CrashManagerListener() {
        @Override
        public final boolean shouldAutoUploadCrashes() {
            return true;
        }
    };

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private Librarian() {
    }

    //-- Application Identifier

    public static String getApplicationIdentifier(Context context) {
        return context.getResources().getString(R.string.m_application_identifier);
    }

    //-- Build version

    public static String getBuildVersion(Context context) {
        String buildVersion;

        try {
            // versionCode is the integer build number, turned into its decimal string; flag 0 asks
            // for no extra package details.
            buildVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException exception) {
            reportException("could not get package info", exception);
            // Fallback used when the app's own package lookup fails; the failure has already been
            // reported above.
            buildVersion = "1";
        }

        return buildVersion;
    }

    //-- Client version

    public static String getClientVersion(Context context) {
        String versionName;

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            reportException("could not get package info", exception);
            versionName = "1.0";
        }

        return versionName;
    }

    //-- Cache and temporary files

    public static void cleanIssueDownloadDir(Context context, String issueId, AdManager adManager) {
        // The event is written first, even when no directory resolves for the issue.
        LibraryAnalytics.write(LibraryEvent.create("Did delete issue dir").withAttribute("All", 0));

        UserProfile userProfile = UserProfile.newInstance(context);
        File dirToDelete = DataStorage.issueDownloadDir(context, userProfile.storageLocation(), issueId);

        // Only a directory that resolves and exists is handed over for deletion.
        if (dirToDelete != null && dirToDelete.exists()) {
            IOUtils.deleteDirQuietlyInBackground(dirToDelete);
        }

        // When the issue directory is known, its ads container is removed whether or not the
        // directory existed.
        if (dirToDelete != null) {
            adManager.deleteContainer(new File(dirToDelete, "ads"));
        }
    }

    //-- Life cycle related

    public static void onCreate(Activity activity) {
    }

    /**
     * Logs the failure and saves it for the crash reporter, wrapped in a LoggingThrowable so the
     * description joins the message while the original stack trace is kept.
     */
    public static void reportException(String description, Throwable exception) {
        Log.error(description, exception);
        // The report is attributed to the calling thread; the listener argument is null.
        ExceptionHandler.saveException(new LoggingThrowable(description, exception), Thread.currentThread(), null);
    }

    public static void setUpCrashReportSystem(Application application) {
        // The crash reporter's app id is read from the deployment configuration for this
        // application.
        String appId = LibraryDeployment.getHockeyAppId(application);

        CrashManager.register(application, appId, sCrashManagerListener);
        MetricsManager.register(application);
    }
}
