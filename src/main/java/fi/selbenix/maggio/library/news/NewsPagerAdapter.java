/*
 * Shows each news article as a full-screen WebView page in a ViewPager. instantiateItem either
 * loads the article's link or loads HTML built by NewsArticleHtmlRenderer with the configured CSS.
 * Each load is posted to a Handler and runs only if the page's holder is still in mWebViewHolders,
 * which destroyItem clears. In-page navigations go to WebViewListener. Link pages also get the
 * configured CSS injected by script while they load. setArticlesWithResponse supplies both the
 * article list and the CSS, and should come before pages are built.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class NewsPagerAdapter extends PagerAdapter {

    /**
     * A zero delay still goes through the message queue, so each load runs after instantiateItem
     * has returned and the WebView is in the container.
     */
    private static final long WEB_VIEW_LOADING_DELAY_MS = 0;

    /**
     * Holders of the pages currently instantiated; being in this set is what lets a posted load
     * run. WebViewHolder defines no equals, so membership is by identity.
     */
    private final Set<WebViewHolder> mWebViewHolders = new HashSet<>();
    private final WebViewListener mWebViewListener;
    private final Context mContext;
    /**
     * Random per adapter and used as the DOM id of the injected style element, so the script can
     * see an earlier injection without clashing with ids the page uses.
     */
    private final String mCssInjectionGuid;
    /**
     * Empty until setArticlesWithResponse gives a list; getCount and instantiateItem read it.
     */
    private List<NewsArticle> mArticles = new ArrayList<>();
    /**
     * Position last passed to setPrimaryItem, that is, the page the pager treats as current.
     */
    int mPosition;
    private final DateFormatter mDateFormatter;
    /**
     * Null until a response carries a configuration; used both in rendered HTML and in the script
     * injected into link pages.
     */
    private String mCssForFullHtmlContent;

    public NewsPagerAdapter(Context context, WebViewListener webViewListener) {
        mContext = context;
        mWebViewListener = webViewListener;
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context));
        mCssInjectionGuid = UUID.randomUUID().toString();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the WebView itself as the page key, so identity is the match.
        return view == object;
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Skips the null that instantiateItem returns when there is no article. Removing the
        // holder makes any still-pending load skip this view; an untracked view gives a null
        // holder and remove does nothing. The view then leaves the container and is destroyed.
        if (object instanceof WebView) {
            WebView webView = (WebView)object;
            WebViewHolder webViewHolder = getHolderForWebView(webView);
            mWebViewHolders.remove(webViewHolder);
            container.removeView(webView);
            webView.destroy();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mPosition = position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Stays null when the position has no article, and that null is returned as the key.
        WebView webView = null;

        if (position >= mArticles.size()) {
            Log.error("No article for this position.");
        } else {
            NewsArticle article = mArticles.get(position);
            WebViewHolder webViewHolder;
            // Link articles load their URL directly; all others are rendered to HTML here, with
            // the CSS as it stands now.
            if (article.shouldBeLoadedFromLink()) {
                webViewHolder = createWebView(true);
                loadLinkAfterDelay(webViewHolder, article.link);
            } else {
                webViewHolder = createWebView(false);
                final String html = NewsArticleHtmlRenderer.renderHtml(article, mDateFormatter, mCssForFullHtmlContent);
                loadHtmlAfterDelay(webViewHolder, html);
            }
            // The holder is tracked before the posted load runs, so the check in the runnable
            // passes unless destroyItem removed it first.
            mWebViewHolders.add(webViewHolder);
            webView = webViewHolder.webView;
            container.addView(webView);
        }
        return webView;
    }

    private void loadLinkAfterDelay(final WebViewHolder webViewHolder, final String url) {
        // new Handler() binds to the calling thread's Looper, so the load runs on the thread that
        // created the page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A page destroyed before the post ran is no longer in the set, so its destroyed
                // WebView is not touched.
                if (mWebViewHolders.contains(webViewHolder)) {
                    webViewHolder.webView.loadUrl(url);
                }
            }
        }, WEB_VIEW_LOADING_DELAY_MS);
    }

    private void loadHtmlAfterDelay(final WebViewHolder webViewHolder, final String html) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWebViewHolders.contains(webViewHolder)) {
                    webViewHolder.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            }
        }, WEB_VIEW_LOADING_DELAY_MS);
    }

    private WebViewHolder createWebView(final boolean isArticleLoadedFromLink) {
        WebView webView = new WebView(mContext);
        webView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        final WebViewHolder webViewHolder = new WebViewHolder(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation in this view; false lets the WebView load
                // it itself.
                boolean result = true;

                // this is article's link and it is the first url that we try to load,
                // so let's load it instead of reporting to listener (client)
                if (isArticleLoadedFromLink && !webViewHolder.initialUrlLoaded) {
                    webViewHolder.initialUrlLoaded = true;
                    result = false;
                } else {
                    // this is an url inside of the article
                    mWebViewListener.onLinkClicked(url);
                }
                return result;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, int newProgress) {
                // Runs on every progress update for link pages. If head is not parsed yet nothing
                // happens and a later update retries; once the style with the id exists, further
                // runs do nothing for that document.
                if (isArticleLoadedFromLink) {
                    // JSONObject.quote turns the CSS into an escaped JavaScript string literal, so
                    // quotes or newlines in it cannot break the script.
                    String js = "var head = document.getElementsByTagName('head')[0];" +
                            "if (head && !document.getElementById('" + NewsPagerAdapter.this.mCssInjectionGuid + "')) {" +
                            "var styleNode = document.createElement('style');" +
                            "styleNode.id = '" + NewsPagerAdapter.this.mCssInjectionGuid + "';" +
                            "styleNode.type = \"text/css\";" +
                            "var styleText = document.createTextNode(" + JSONObject.quote(NewsPagerAdapter.this.mCssForFullHtmlContent) + ");" +
                            "styleNode.appendChild(styleText);" +
                            "head.appendChild(styleNode); }";
                    // evaluateJavascript exists from API 19; older versions run the script through
                    // a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript(js, null);
                    } else {
                        view.loadUrl("javascript:" + js);
                    }
                }
            }
        });

        return webViewHolder;
    }

    public void setArticlesWithResponse(NewsResponse response) {
        if (response.articles != null) {
            // A null article list keeps the current one. Arrays.asList gives a fixed-size list
            // backed by the response array.
            mArticles = Arrays.asList(response.articles);
        }
        if (response.configuration != null) {
            mCssForFullHtmlContent = response.configuration.cssForFullHtmlContent;
        }
        // PagerAdapter's default getItemPosition reports every item unchanged, so pages already
        // instantiated keep their old content and CSS.
        notifyDataSetChanged();
    }

    private WebViewHolder getHolderForWebView(WebView webView) {
        // Linear scan by reference; returns null for a view that is not tracked.
        for (WebViewHolder webViewHolder: mWebViewHolders) {
            if (webView == webViewHolder.webView) {
                return webViewHolder;
            }
        }
        return null;
    }

    /**
     * Gets every URL this adapter cancels: any navigation in an HTML article, and any after the
     * first in a link article.
     */
    public interface WebViewListener {
        void onLinkClicked(String url);
    }

    private class WebViewHolder {
        final WebView webView;
        /**
         * Set by the first navigation reported for a link article, so only that one loads in
         * place.
         */
        boolean initialUrlLoaded;

        WebViewHolder(WebView webView) {
            this.webView = webView;
        }
    }
}
