/*
 * Serves the remote_issues table to ContentResolver clients, backed by LibraryDatabase. A static
 * UriMatcher turns each URI shape from LibraryContract into a code. buildSelection maps the code
 * to the table plus a guid or tag filter, which query, update and delete then narrow with the
 * caller's selection. The products URI skips that path and runs a grouped aggregate query, with a
 * hand-built join before Jelly Bean. Update, the all-tables delete and applyBatch run in
 * transactions. Change notifications go to the request URI, which insert and update skip when it
 * carries notify=false.
 */
package fi.selbenix.maggio.library.provider;

import static fi.selbenix.maggio.library.provider.LibraryContract.PATH_ALL;
import static fi.selbenix.maggio.library.provider.LibraryContract.PATH_PRODUCTS;
import static fi.selbenix.maggio.library.provider.LibraryContract.PATH_REMOTE_ISSUES;
import static fi.selbenix.maggio.library.provider.LibraryContract.PATH_TAG;
import static fi.selbenix.maggio.library.provider.LibraryContract.PATH_TAGS;
import static fi.selbenix.maggio.library.provider.LibraryContract.QUERY_PARAM_NOTIFY;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.library.provider.LibraryDatabase.Tables;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.SelectionBuilder;
import fi.selbenix.richiekit.StorageOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The provider instance. Only use by the content resolver directly.
 */
public class LibraryProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher; ALL_TABLES is only handled by delete.
     */
    private static final int REMOTE_ISSUES = 100;
    private static final int REMOTE_ISSUES_ID = 101;
    private static final int REMOTE_ISSUES_PRODUCTS = 102;
    private static final int REMOTE_ISSUES_BY_TAG = 103;
    private static final int REMOTE_ISSUES_BY_TAGS = 104;
    private static final int ALL_TABLES = 1;

    /**
     * Maps a match code to the table plus any guid or tag filter. ALL_TABLES and
     * UriMatcher.NO_MATCH (-1) throw IllegalArgumentException, so query and update reject those
     * URIs.
     */
    private static SelectionBuilder buildSelection(final Uri uri, final int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case REMOTE_ISSUES: {
                return builder.table(Tables.REMOTE_ISSUES);
            }
            case REMOTE_ISSUES_ID: {
                final String guid = RemoteIssues.getGuid(uri);
                return builder.table(Tables.REMOTE_ISSUES).where(RemoteIssues.GUID + "=?", guid);
            }
            // Unfiltered; query answers this code itself, so this case serves update and delete.
            case REMOTE_ISSUES_PRODUCTS: {
                return builder.table(Tables.REMOTE_ISSUES);
            }
            case REMOTE_ISSUES_BY_TAG: {
                final String tag = RemoteIssues.getTag(uri);
                return builder.table(Tables.REMOTE_ISSUES).where(RemoteIssues.PRODUCT_TAG + "=?", tag);
            }
            case REMOTE_ISSUES_BY_TAGS: {

                // Example: tags a, b and c give product_tag=? or product_tag=? or product_tag=?
                // with args {a, b, c}, one placeholder per tag.
                final List<String> tags = uri.getQueryParameters(RemoteIssues.PRODUCT_TAG);

                final StringBuilder sb = new StringBuilder(RemoteIssues.PRODUCT_TAG + "=?");
                for(int i = 1; i < tags.size(); i++) {
                    sb.append(" or ").append(RemoteIssues.PRODUCT_TAG).append("=?");
                }

                return builder.table(Tables.REMOTE_ISSUES).where(sb.toString(), tags.toArray(new String[tags.size()]));
            }
            default: {
                throw new IllegalArgumentException("unsupported uri: " + uri);
            }
        }
    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = LibraryContract.CONTENT_AUTHORITY;
        matcher.addURI(authority, PATH_REMOTE_ISSUES, REMOTE_ISSUES);
        matcher.addURI(authority, PATH_REMOTE_ISSUES + "/" + PATH_PRODUCTS, REMOTE_ISSUES_PRODUCTS);
        matcher.addURI(authority, PATH_REMOTE_ISSUES + "/" + PATH_TAG + "/*", REMOTE_ISSUES_BY_TAG);
        matcher.addURI(authority, PATH_REMOTE_ISSUES + "/" + PATH_TAGS, REMOTE_ISSUES_BY_TAGS);
        matcher.addURI(authority, PATH_REMOTE_ISSUES + "/*", REMOTE_ISSUES_ID);
        matcher.addURI(authority, PATH_ALL, ALL_TABLES);
        return matcher;
    }

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Stays null when onCreate returns false; every operation below dereferences it.
     */
    private LibraryDatabase mDatabaseHelper;

    private SQLiteStatement sDistinctProducts;

    public LibraryProvider() {

    }

    /**
     * Returns false without a context or an issues cache directory; the database itself opens
     * lazily on the first get*Database call.
     */
    @Override
    public boolean onCreate() {

        final Context context = getContext();
        if (context == null) {
            return false;
        }

        final UserProfile userProfile = UserProfile.newInstance(context);
        final StorageOption storageOption = userProfile.storageLocation();
        final File issuesDir = DataStorage.issuesCacheDir(context, storageOption);
        if (issuesDir == null) {
            return false;
        }
        mDatabaseHelper = new LibraryDatabase(context, issuesDir);
        return true;
    }

    /**
     * Only the whole-table and single-guid URIs have a type; the other valid URIs throw here.
     */
    @Override
    public String getType(final Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case REMOTE_ISSUES: {
                return RemoteIssues.CONTENT_TYPE;
            }
            case REMOTE_ISSUES_ID: {
                return RemoteIssues.CONTENT_ITEM_TYPE;
            }
            default: {
                throw new IllegalArgumentException("unsupported uri: " + uri);
            }
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        // Defaults to true, so only an explicit notify=false silences the insert.
        final boolean notify = uri.getBooleanQueryParameter(QUERY_PARAM_NOTIFY, true);

        switch (match) {
            case REMOTE_ISSUES: {
                // Because guid is UNIQUE ON CONFLICT REPLACE, inserting an existing guid replaces
                // that row rather than throwing; the returned URI is built from the guid in
                // values.
                db.insertOrThrow(Tables.REMOTE_ISSUES, null, values);
                if (notify) {
                    notifyChange(uri, false);
                }
                return RemoteIssues.buildRemoteIssueUri(values.getAsString(RemoteIssues.GUID));
            }
            default: {
                throw new IllegalArgumentException("cannot insert, unsupported uri: " + uri);
            }
        }
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);

        Cursor cursor;
        final ContentResolver contentResolver;
        if (getContext() != null) {
            contentResolver = getContext().getContentResolver();
        } else {
            contentResolver = null;
        }
        switch (match) {
            case REMOTE_ISSUES_PRODUCTS: {
                // Groups by tag and name with count(*) and max(published_at). SQLite fills each
                // group's plain columns from the row holding the max, so each product row
                // describes its newest issue.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cursor = db.query(false,
                            Tables.REMOTE_ISSUES,
                            RemoteIssues.ProductsQuery.PROJECTION,
                            selection,
                            selectionArgs,
                            RemoteIssues.PRODUCT_TAG + ", " + RemoteIssues.PRODUCT_NAME,
                            null,
                            (sortOrder != null) ? sortOrder : RemoteIssues.ProductsQuery.DEFAULT_SORT,
                            null);
                    // Lets observers of this URI re-query after a notifyChange on it.
                    cursor.setNotificationUri(contentResolver, uri);
                } else {
                    // Builds a similar result by joining each issue to its group's newest publish
                    // time. Projection entries starting with count or max become the constant 1=1,
                    // so the other columns keep their ProductsQuery positions. The real count is
                    // appended as an extra last column named count.
                    final StringBuilder sql = new StringBuilder("SELECT");
                    for (final String column : RemoteIssues.ProductsQuery.PROJECTION) {
                        final boolean skip = column.startsWith("count") || column.startsWith("max");
                        if (skip) {
                            sql.append(" 1=1,");
                        } else {
                            sql.append(" i.").append(column).append(",");
                        }
                    }
                    // Subquery j holds, per tag and name, the latest published_at and the issue
                    // count. The join keeps issues published at that time, and the outer GROUP BY
                    // collapses ties to one row per product.
                    sql.append("j.count AS count")
                        .append(" FROM ")
                        .append(Tables.REMOTE_ISSUES)
                        .append(" i INNER JOIN (SELECT ")
                        .append(RemoteIssues.PRODUCT_TAG).append(", ")
                        .append(RemoteIssues.PRODUCT_NAME).append(", ")
                        .append("MAX(").append(RemoteIssues.PUBLISHED_AT).append(") AS maxpub, COUNT(").append(RemoteIssues.GUID).append(") AS count")
                        .append(" FROM ").append(Tables.REMOTE_ISSUES)
                        .append(" GROUP BY ").append(RemoteIssues.PRODUCT_TAG).append(", ").append(RemoteIssues.PRODUCT_NAME)
                        .append(") j")
                        .append(" ON")
                        .append(" i.").append(RemoteIssues.PRODUCT_TAG).append("=j.").append(RemoteIssues.PRODUCT_TAG)
                        .append(" AND i.").append(RemoteIssues.PRODUCT_NAME).append("=j.").append(RemoteIssues.PRODUCT_NAME)
                        .append(" AND i.").append(RemoteIssues.PUBLISHED_AT).append("=j.maxpub")
                        .append(" GROUP BY i.").append(RemoteIssues.PRODUCT_TAG).append(", i.").append(RemoteIssues.PRODUCT_NAME);

                    // This branch applies neither the caller's selection and arguments nor its
                    // sort order.
                    sql.append(" ORDER BY ").append(RemoteIssues.ProductsQuery.DEFAULT_SORT);

                    cursor = db.rawQuery(sql.toString(), null);

                }
                break;
            }
            default: {
                // The URI's own filter comes from buildSelection, and the caller's selection is
                // added to it.
                final SelectionBuilder builder = buildSelection(uri, match);
                cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
                cursor.setNotificationUri(contentResolver, uri);
                break;
            }
        }
        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values,
                      final String selection, final String[] selectionArgs) {

        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        final int match = sUriMatcher.match(uri);
        SystemClock.uptimeMillis();

        final SelectionBuilder builder = buildSelection(uri, match);
        final boolean notify = uri.getBooleanQueryParameter(QUERY_PARAM_NOTIFY, true);
        final int retVal;

        // Runs inside a transaction so a partial update never commits; inside applyBatch it nests
        // in the batch transaction.
        db.beginTransaction();
        try {
            retVal = builder.where(selection, selectionArgs).update(db, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Skips the notification when no row changed or the URI says notify=false.
        if (notify && (retVal > 0)) {
            notifyChange(uri, false);
        }
        return retVal;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int retVal = 0;
        // Delegates to the remote issues delete inside one transaction; that inner call notifies
        // CONTENT_URI, not the all URI.
        if (ALL_TABLES == match) {
            db.beginTransaction();
            try {
                retVal += delete(RemoteIssues.CONTENT_URI, null, null);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            // Notifies on every delete, whatever the row count or notify parameter.
            retVal = buildSelection(uri, match).where(selection, selectionArgs).delete(db);
            notifyChange(uri, false);
        }
        return retVal;
    }

    /**
     * All operations share one transaction: if any throws, setTransactionSuccessful is never
     * reached and everything rolls back. Passing results and the index lets later operations use
     * back-references to earlier results.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            final int numberOperations     = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numberOperations];
            for (int i = 0; i < numberOperations; ++i) {
                final ContentProviderOperation operation = operations.get(i);
                results[i] = operation.apply(this, results, i);

            }
            sqLiteDatabase.setTransactionSuccessful();
            return results;
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Calling this will cause the provider notify anyone listeneing to that particular uri.
     * @param uri The item that was changed.
     * @param syncToNetwork Passed on to the content resolver as the sync request flag.
     */
    private void notifyChange(final Uri uri, final boolean syncToNetwork) {
        // Does nothing before the provider is attached to a context.
        final Context context = getContext();
        if (context == null) {
            return;
        }
        context.getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

}
