package fi.selbenix.maggio.library;

import static org.robolectric.Shadows.shadowOf;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.NewsFeedProviderHolder;
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.reader.Maggio;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric starts this in place of LibraryApplication (its "Test" name rule). Each test gets a
 * new application in the same JVM, while the app's process-wide holders may be set up only once a
 * process: they are cleared first, as in a new process. It also has the manifest's permissions.
 */
public class TestLibraryApplication extends LibraryApplication {

    @Override
    public void onCreate() {
        clear(NewsFeedProviderHolder.class, null, "INSTANCE");
        clear(LibraryAnalytics.class, null, "sEventLoggers");
        clear(NotificationRequestHandler.class, NotificationRequestHandler.INSTANCE, "mUserProfile");
        clear(NotificationRequestHandler.class, NotificationRequestHandler.INSTANCE, "mDownloadQueue");
        clear(fi.selbenix.maggio.library.util.PicassoHolder.class, null, "picasso");
        Maggio.invalidateInstance();
        // install-time permissions of the manifest, which Robolectric doesn't grant by itself
        shadowOf(this).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        super.onCreate();
        // the downloader is first touched in onCreate, once the locale context is there
        clear(IssueDownloader.class, IssueDownloader.INSTANCE, "mAppConfig");
        for (String map : new String[]{"mTasks", "mIssues", "mLastNotificationPostDates"}) {
            ((Map<?, ?>) get(IssueDownloader.class, IssueDownloader.INSTANCE, map)).clear();
        }
    }

    private static void clear(Class<?> type, Object owner, String name) {
        try {
            field(type, name).set(owner, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> type, Object owner, String name) {
        try {
            return field(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
