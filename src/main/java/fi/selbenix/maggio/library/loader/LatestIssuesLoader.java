/*
 * Loads the products listing from the issues provider through a CursorLoader run by a
 * LoaderManager, and reports one issue for each configured product tag to a listener. The
 * constructor starts the loader. resume and pause register and unregister a content observer that
 * restarts it on any change under the products URI, and refresh restarts it on demand. Each
 * finished load walks the whole cursor, keeps the last row seen for each wanted tag, and hands the
 * listener a list ordered as the configured tags.
 */
package fi.selbenix.maggio.library.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues.ProductsQuery;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LatestIssuesLoader implements LoaderManager.LoaderCallbacks<Cursor>, IssueLoader
{
    private final Context mContext;
    private final Fragment mFragment;
    private final int mLoaderId;
    private final LoaderManager mLoaderManager;
    private IssueLoaderListener mListener;
    /**
     * Product tags to report, in the order results are returned; must not be null when a load
     * finishes.
     */
    private final String[] mProducts;
    private final ContentObserver mContentObserver;

    public LatestIssuesLoader(Context context, Fragment fragment, LoaderManager loaderManager, String[] products, int loaderId)
    {
        mContext = context;
        mFragment = fragment;
        mLoaderManager = loaderManager;
        mProducts = products;
        mLoaderId = loaderId;
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a Looper thread and onChange is delivered there.
        mContentObserver = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(boolean selfChange, Uri uri)
            {
                // Skips the restart once the fragment is no longer added, since the loader's
                // context comes from the fragment's activity.
                if(mFragment.isAdded()) {
                    mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, LatestIssuesLoader.this);
                }
            }
        };

        // Loads that finish before setListener is called are dropped, because onLoadFinished
        // reports nothing while mListener is null.
        mLoaderManager.initLoader(mLoaderId, Bundle.EMPTY, LatestIssuesLoader.this);
    }

    @Override
    public void resume()
    {
        ContentResolver resolver = mContext.getContentResolver();
        // Passing true also delivers changes to URIs beneath PRODUCTS_URI; each resume should be
        // matched by a pause.
        resolver.registerContentObserver(LibraryContract.RemoteIssues.PRODUCTS_URI, true, mContentObserver);
    }

    @Override
    public void pause()
    {
        ContentResolver resolver = mContext.getContentResolver();
        resolver.unregisterContentObserver(mContentObserver);
    }

    @Override
    public void refresh()
    {
        mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, LatestIssuesLoader.this);
    }

    @Override
    public void setListener(IssueLoaderListener listener)
    {
        mListener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The id and args are ignored, and every load uses the same query with no selection or
        // sort order, so row order is whatever the provider returns.
        return new CursorLoader(mFragment.getActivity(), LibraryContract.RemoteIssues.PRODUCTS_URI, LibraryContract.RemoteIssues.ProductsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor)
    {
        if (mListener != null) {
            // Maps each wanted tag to its issue; put replaces earlier entries, so the last
            // matching row for a tag wins.
            Map<String, DatabaseIssue> issues = new HashMap<>();
            List<String> products = Arrays.asList(mProducts);

            // Column indices refer to LibraryContract.RemoteIssues.ProductsQuery.PROJECTION
            newCursor.moveToPosition(-1);
            // Starting from before the first row lets a cursor that was already read be read in
            // full again.
            while (newCursor.moveToNext()) {
                String productTag = newCursor.getString(ProductsQuery.PRODUCT_TAG);
                if (products.contains(productTag)) {
                    String guid = newCursor.getString(ProductsQuery.GUID);
                    Uri uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(guid);
                    String[] subscriptionProductIDs;
                    {
                        String subscriptionProductIDsString = newCursor.getString(ProductsQuery.SUBSCRIPTION_PRODUCT_IDS);
                        if (subscriptionProductIDsString != null) {
                            subscriptionProductIDs = subscriptionProductIDsString.split(",");
                        } else {
                            subscriptionProductIDs = null;
                        }
                    }
                    String coverImageSizeString = newCursor.getString(ProductsQuery.COVER_IMAGE_SIZE);
                    IntSize coverImageSize;
                    if (coverImageSizeString != null) {
                        coverImageSize = LibraryContract.RemoteIssues.parseImageSize(coverImageSizeString);
                    } else {
                        coverImageSize = null;
                    }

                    // The two nulls fill the slots that issueFromCursor fills from process_state
                    // and published_at, which this projection is not read for.
                    issues.put(
                            productTag,
                            new DatabaseIssue(
                                    uri,
                                    guid,
                                    newCursor.getString(ProductsQuery.ID),
                                    newCursor.getString(ProductsQuery.IV),
                                    null,
                                    null,
                                    newCursor.getString(ProductsQuery.PRODUCT_TAG),
                                    newCursor.getString(ProductsQuery.SINGLE_PRODUCT_ID),
                                    newCursor.getString(ProductsQuery.BUNDLE_PRODUCT_ID),
                                    subscriptionProductIDs,
                                    newCursor.getString(ProductsQuery.PURCHASES_DESCRIPTION),
                                    newCursor.getString(ProductsQuery.PRODUCT_NAME),
                                    newCursor.getString(ProductsQuery.NAME),
                                    newCursor.getString(ProductsQuery.DESCRIPTION),
                                    newCursor.getString(ProductsQuery.COVER_IMAGE_URL),
                                    coverImageSize
                            )
                    );
                }
            }
            // Example: with products [a, b, c] and rows tagged b, a, b, x, the map holds a from
            // the second row and b from the third, x is ignored, and the list is [a, b] with c
            // left out.
            ArrayList<DatabaseIssue> latestIssues = new ArrayList<DatabaseIssue>();
            for(String product : products) {
                DatabaseIssue issue = issues.get(product);
                if(issue != null) {
                    latestIssues.add(issue);
                }
            }
            mListener.onIssuesLoaded(this, latestIssues);
        }
    }

    /**
     * The cursor is not kept after onLoadFinished returns, so there is nothing to release on
     * reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // No-op
    }
}
