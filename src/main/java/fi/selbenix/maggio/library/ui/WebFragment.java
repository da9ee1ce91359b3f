/*
 * Shows one web page in a WebViewWrapper; the URL and tab position travel in the fragment
 * arguments so they survive recreation, and matches tells whether a tab configuration points at
 * the same URL.
 */
package fi.selbenix.maggio.library.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.ads.WebViewWrapper;
import fi.selbenix.maggio.library.model.TabConfiguration;

public class WebFragment extends Fragment implements TabConfigEquality {
    private static final String KEY_POSITION     = "position";
    private static final String KEY_CONTENT_URL  = "contenturl";

    private WebViewWrapper mWebViewWrapper;
    private String mContentUrl;
    private int mPosition;

    public static WebFragment newInstance(String contentUrl, int position) {
        WebFragment f = new WebFragment();

        Bundle args = new Bundle();
        args.putString(KEY_CONTENT_URL, contentUrl);
        args.putInt(KEY_POSITION, position);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args;

        super.onCreate(savedInstanceState);

        args = getArguments();
        mContentUrl = args.getString(KEY_CONTENT_URL);
        mPosition  = args.getInt(    KEY_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view can be rebuilt for the same fragment, so the previous wrapper is disposed
        // before a new one replaces it.
        if (mWebViewWrapper != null) {
            mWebViewWrapper.dispose();
        }
        mWebViewWrapper = new WebViewWrapper(getActivity(), null);

        if (mContentUrl != null) {
            mWebViewWrapper.loadUrl(mContentUrl);
        }

        return mWebViewWrapper.getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebViewWrapper != null) {
            // Nulling after dispose keeps a later call from disposing the same wrapper twice.
            mWebViewWrapper.dispose();
            mWebViewWrapper = null;
        }
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean matches(TabConfiguration tc) {
        // A fragment without a URL never matches any tab configuration.
        if (mContentUrl == null) {
            return false;
        }
        return mContentUrl.equals(tc.contentUrl);
    }
}
