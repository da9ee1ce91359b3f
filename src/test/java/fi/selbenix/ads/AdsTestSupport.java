package fi.selbenix.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.richiekit.StorageOption;
import fi.selbenix.stubs.AdsService;
import fi.selbenix.stubs.StubServer;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in ads service and creates the AdManager as the app does. */
public final class AdsTestSupport {
    static final String APP_ID = "sampleapp";

    private AdsTestSupport() {
    }

    static AdsService startService() {
        StubServer.start();
        System.setProperty("ads.baseUrl", AdsService.get().baseUrl());
        return AdsService.get();
    }

    public static AdManager createAdManager() {
        startService();
        Application application = RuntimeEnvironment.getApplication();
        // install-time permissions of the manifest, which Robolectric doesn't grant by itself
        shadowOf(application).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        return AdsPrivateApi.createAdManager(application, APP_ID, StorageOption.INTERNAL, new AppdataNetworking(application));
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, 20000, condition);
    }

    /** Runs the main looper until the condition holds (at most the given milliseconds). */
    public static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
