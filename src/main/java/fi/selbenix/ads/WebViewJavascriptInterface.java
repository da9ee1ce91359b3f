package fi.selbenix.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * The object that an ad page's mraid.js calls as RichieAndroidJSI.postMessage(event, data,
 * callback). The WebView calls it on its own bridge thread; each message is handed to the main
 * thread, where the event handlers run.
 */
abstract class WebViewJavascriptInterface {
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    protected abstract void messageReceived(String event, String data, String callback);

    @android.webkit.JavascriptInterface
    public void postMessage(final String event, final String data, final String callback) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(event, data, callback);
            }
        });
    }
}
