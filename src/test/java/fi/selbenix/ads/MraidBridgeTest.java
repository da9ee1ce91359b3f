/*
 * Checks that a value set through one MraidWebViewWrapper's JavaScript bridge is written to a JSON
 * file and read back through a second wrapper that uses the same file. postFromPage calls the
 * bridge object registered as RichieAndroidJSI on a thread of its own, as the WebView would. The
 * reply to a get request is delivered on the main thread as a javascript: URL that calls the
 * page's callback with the request identifier.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import fi.selbenix.richiekit.Helpers;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's HTML overlays: a page keeps a global parameter through the JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class MraidBridgeTest {

    /** Calls the bridge as the WebView does, from its own thread. */
    private static void postFromPage(MraidWebViewWrapper overlay, String event, String data) throws InterruptedException {
        WebViewJavascriptInterface bridge = (WebViewJavascriptInterface)
                shadowOf((WebView) overlay.getWebView()).getJavascriptInterface("RichieAndroidJSI");
        Thread bridgeThread = new Thread(() -> bridge.postMessage(event, data, ""));
        bridgeThread.start();
        // Joined before returning, so any work the bridge hands to the main looper is queued but
        // has not run yet.
        bridgeThread.join();
    }

    @Test public void overlayStoresAGlobalParameterThatALaterOverlayReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File store = new File(app.getCacheDir(), "globalparameters.json");

        MraidWebViewWrapper first = new MraidWebViewWrapper(app, true, store);
        postFromPage(first, "richie.setGlobalPersistedParameter", "{\"payload\":{\"key\":\"visits\",\"value\":\"3\"}}");
        // Runs the queued main-thread work that handles the set request.
        shadowOf(Looper.getMainLooper()).idle();
        AdsTestSupport.waitUntil("stored", () -> Helpers.loadJsonObject(store) != null && Helpers.loadJsonObject(store).has("visits"));

        MraidWebViewWrapper second = new MraidWebViewWrapper(app, true, store);
        WebView page = (WebView) second.getWebView();
        postFromPage(second, "richie.getGlobalPersistedParameter", "{\"requestIdentifier\":7,\"payload\":{\"key\":\"visits\"}}");
        // handed to the main thread: nothing has run yet
        assertNull(shadowOf(page).getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idle();
        // The reply carries requestIdentifier 7 and the stored value as a JSON string, escaped as
        // a JavaScript string literal.
        assertEquals("javascript:richie.sdk.executeCallback(7, \"{\\\"value\\\":\\\"3\\\"}\")", shadowOf(page).getLastLoadedUrl());
    }
}
