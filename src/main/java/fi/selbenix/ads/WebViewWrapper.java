/*
 * Wraps an Android WebView with JavaScript enabled, zoom off and no horizontal scroll bar. It
 * exposes page loading, reloading, script evaluation and JavaScript bridges. Client callbacks are
 * forwarded to this class's own WebViewClient interface through a platform WebViewClient and a
 * WebChromeClient. A GestureDetector inside the WebView subclass spots double taps and passes them
 * to a DoubleTapListener when one is set. Console messages are forwarded with a short source name
 * and line number in front.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fi.selbenix.richiekit.Log;

public class WebViewWrapper {
    public interface JavascriptInterface {
        void messageReceived(String event, String data, String callback);
    }

    public interface WebViewClient {
        boolean shouldOverrideUrlLoading(View view, String url);

        void onPageFinished(View view, String url);

        void onProgressChanged(View view, int newProgress);

        void onConsoleMessage(View view, String message);

        void onReceivedError(View view, int webViewErrorCode, String errorMessage, String url);
    }

    private final WebView mWebView;
    private final String mBasePath;
    /**
     * Read by the touch handler and the gesture listener; null turns double-tap detection off.
     */
    private DoubleTapListener mDoubleTapListener;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(Context context, String basePath) {
        mBasePath = basePath;

        mWebView = new WebView(context) {
            private GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouchEvent(MotionEvent event) {
                if (mDoubleTapListener != null) {
                    // The detector only watches events while a listener is set. The WebView's own
                    // handling always runs afterwards, so double-tap detection does not consume
                    // scrolls or link taps.
                    mGestureDetector.onTouchEvent(event);
                }
                return super.onTouchEvent(event);
            }
        };
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        configureWebChromeClient();
    }

    public View getView() {
        return mWebView;
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        mDoubleTapListener = doubleTapListener;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void refresh() {
        mWebView.reload();
    }

    public void evaluateJavascript(String javascript) {
        // A javascript: URL works on every API level but returns no result.
        mWebView.loadUrl("javascript:" + javascript);
    }

    public void evaluateJavascript(String javascript, ValueCallback<String> resultCallback) {
        // Below API 19 the script still runs through the javascript: URL, but resultCallback is
        // never called.
        if (Build.VERSION.SDK_INT >= 19) {
            mWebView.evaluateJavascript(javascript, resultCallback);
        } else {
            Log.warn("Evaluating script without value callback since this version of Android is too old.");
            evaluateJavascript(javascript);
        }
    }

    public void dispose() {
        // Only stops any page load in progress.
        mWebView.stopLoading();
    }

    private void configureWebChromeClient() {
        // An empty chrome client is the default; configureWebViewClients replaces it.
        WebChromeClient webChromeClient = new WebChromeClient() {};
        mWebView.setWebChromeClient(webChromeClient);
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public void addJavascriptInterface(Object jsInterface, String name) {
        mWebView.addJavascriptInterface(jsInterface, name);
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(final JavascriptInterface javascriptInterface) {
        // Page scripts reach this bridge as RichieAndroidJSI. Arguments are passed on in the same
        // order.
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface() {
            @Override
            protected void messageReceived(final String event,
                                           final String data,
                                           final String callback) {
                javascriptInterface.messageReceived(event, data, callback);
            }
        }, "RichieAndroidJSI");
    }

    public void configureWebViewClients(final WebViewClient webViewClient) {
        // Only the three page callbacks go through the platform WebViewClient; progress and
        // console messages come from the WebChromeClient below.
        android.webkit.WebViewClient client = new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view,
                                        int webViewErrorCode,
                                        String errorMessage,
                                        String url) {
                webViewClient.onReceivedError(view,
                        webViewErrorCode,
                        errorMessage,
                        url);
            }
        };
        mWebView.setWebViewClient(client);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                WebViewWrapper.this.postConsoleMessage(
                        mWebView,
                        consoleMessage.message(),
                        consoleMessage.lineNumber(),
                        consoleMessage.sourceId(),
                        webViewClient);

                // Returning true tells the WebView the message was handled here.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webViewClient.onProgressChanged(view, newProgress);
            }
        };
        // This replaces the empty chrome client installed by the constructor.
        mWebView.setWebChromeClient(webChromeClient);
    }

    private void postConsoleMessage(View view,
                                    String message,
                                    int lineNumber,
                                    String sourceId,
                                    WebViewClient webViewClient) {
        String source;
        // A null or empty source becomes "UNKNOWN".
        if (TextUtils.isEmpty(sourceId)) {
            source = "UNKNOWN";
        } else {
            try {
                String[] components;
                if (mBasePath != null) {
                    components = sourceId.split(mBasePath + "/");
                } else {
                    components = sourceId.split("/");
                }
                source = components[components.length - 1];
            } catch (Exception e) {
                source = sourceId;
            }
        }
        message = "[" + source + ":" + lineNumber + "] " + message;

        webViewClient.onConsoleMessage(view, message);
    }

    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap counts as consumed only when a listener is there to receive it.
            boolean consumed = false;
            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap(e);
                consumed = true;
            }

            return consumed;
        }
    }
}
