/*
 * Names everything clients use to reach the library provider: the authority and URI shapes, the
 * remote issue column names and process states, and helpers that wrap ContentResolver calls. Each
 * URI builder here must produce a path the provider's UriMatcher knows: remote_issues,
 * remote_issues/<guid>, remote_issues/tag/<tag>, remote_issues/tags with repeated product_tag
 * parameters, remote_issues/products, and all. The RemoteIssues helpers read and write through the
 * resolver, so they pass through the provider's selection and notification logic rather than
 * SQLite directly. ProductsQuery ties a fixed projection to column indexes that have to change
 * together.
 */
package fi.selbenix.maggio.library.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.richiekit.IntSize;

/**
 * Defines constraints for the library storage.
 */
public interface LibraryContract {

    /**
     * Read once when the interface is initialized, so every URI below carries the deployment
     * authority in effect at that moment.
     */
    String CONTENT_AUTHORITY = LibraryDeployment.INSTANCE.getAuthority();
    Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    String PATH_REMOTE_ISSUES = "remote_issues";
    String PATH_TAG = "tag";
    String PATH_TAGS = "tags";
    String PATH_PRODUCTS = "products";
    String PATH_ALL = "all";

    /**
     * Read by the provider's insert and update; notify=false stops the change notification, and a
     * missing parameter counts as true.
     */
    String QUERY_PARAM_NOTIFY = "notify";

    /**
     * Column names shared by the table built in LibraryDatabase, the provider's selections and
     * client projections.
     */
    interface RemoteIssueColumns {
        String GUID = "guid";
        String ID = "id";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String NAME = "name";
        String PRODUCT_NAME = "product_name";
        String PRODUCT_TAG = "product_tag";
        String PUBLISHED = "published";
        String PUBLISHED_AT = "published_at";
        String VARIANT_NAME = "variant_name";
        String ARCHIVE_SIZE = "archive_size";
        String METADATA_SIZE = "metadata_size";
        String SOURCE_SIZE = "source_size";
        String METADATA_URL = "metadata_url";
        String ENCRYPTION_KEY = "encryption_key";
        String ENCRYPTION_IV = "encryption_iv";
        String ENCRYPTION_SOURCE_IV = "encryption_source_iv";
        String ARCHIVE_URL = "archive_url";
        String SOURCE_HASH = "source_hash";
        String METADATA_VERSION = "metadata_version";
        String PACKAGE_VERSION = "package_version";
        String PROCESS_PROGRESS = "process_progress";
        String PROCESS_MAX = "process_max";
        String PROCESS_STATE = "process_state";
        String BATCH_ID = "batch_id";
        String SINGLE_PRODUCT_ID = "single_product_id";
        String BUNDLE_PRODUCT_ID = "bundle_product";
        String SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids";
        String PURCHASES_DESCRIPTION="purchases_description";
        String DESCRIPTION = "description";

        // Table specific
        String COVER_IMAGE_URL = "cover_image_url";
        String COVER_IMAGE_SIZE = "cover_image_size";
    }

    /**
     * Adds BaseColumns so _ID sits next to the issue columns; every member is a constant or a
     * static helper.
     */
    final class RemoteIssues implements BaseColumns, RemoteIssueColumns {

        /**
         * Values written to PROCESS_STATE through setProcessState; clearProcessState writes SQL
         * NULL instead.
         */
        public static final String PROCESS_STATE_UNKNOWN = "UNKNOWN";
        public static final String PROCESS_STATE_QUEUED = "QUEUED";
        public static final String PROCESS_STATE_DOWNLOADING = "DOWNLOADING";
        public static final String PROCESS_STATE_COMPLETING = "COMPLETING";
        public static final String PROCESS_STATE_READY = "READY";
        public static final String PROCESS_STATE_PAUSED = "PAUSED";

        /**
         * Sort clause for newest issues first, by published_at descending.
         */
        public static final String SORT_LAST_PUBLISHED_FIRST = PUBLISHED_AT + " DESC";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_REMOTE_ISSUES).build();

        /**
         * Answered by the provider with one row per product tag and name instead of one row per
         * issue.
         */
        public static final Uri PRODUCTS_URI =
                CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).build();

        /**
         * MIME types returned by the provider's getType for the whole table and for a single guid.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.maggio.remote_issue";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.maggio.remote_issue";

        public static Uri buildRemoteIssueUri(final String guid) {
            return CONTENT_URI.buildUpon().appendPath(guid).build();
        }

        /**
         * Adds notify=true or notify=false; for example, setting false lets a bulk insert skip
         * per-row change notifications.
         */
        public static Uri appendNotify(final Uri uri, final boolean notify) {
            return uri.buildUpon()
                    .appendQueryParameter(QUERY_PARAM_NOTIFY, Boolean.toString(notify))
                    .build();
        }

        /***
         * Builds a URI to the given product.
         *
         * @param tag The product tag.
         * @return Uri to the issues for the given product tags.
         */
        public static Uri buildByProductTagUri(final String tag) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_TAG)
                    .appendPath(tag)
                    .build();
        }

        /**
         * Each tag becomes its own product_tag query parameter: {"a","b"} gives
         * remote_issues/tags?product_tag=a&product_tag=b. The provider turns that into
         * product_tag=? or product_tag=? with args a and b.
         */
        public static Uri buildByProductsTagUri(final String[] tags) {
            final Uri.Builder builder = CONTENT_URI.buildUpon()
                    .appendPath(PATH_TAGS);
            for (final String tag : tags) {
                builder.appendQueryParameter(PRODUCT_TAG, tag);
            }
            return builder.build();
        }

        /**
         * Valid only for URIs from buildRemoteIssueUri; getTag below likewise assumes a
         * buildByProductTagUri URI, since both just take the last path segment.
         */
        public static final String getGuid(final Uri uri) {
            return uri.getLastPathSegment();
        }

        public static final String getTag(final Uri uri) {
            return uri.getLastPathSegment();
        }

        /**
         * Projection the provider uses for PRODUCTS_URI, where rows are grouped by product tag and
         * name; the int constants are positions in PROJECTION and must be renumbered whenever its
         * order changes.
         */
        public interface ProductsQuery {

            /**
             * Sorts by the count alias defined in PROJECTION, so products with the most issues
             * come first.
             */
            String DEFAULT_SORT = "count desc";

            String[] PROJECTION = {
                    LibraryContract.RemoteIssues.PRODUCT_TAG,
                    LibraryContract.RemoteIssues.PRODUCT_NAME,
                    "count(*) as count",
                    "max(" + LibraryContract.RemoteIssues.PUBLISHED_AT + ")",
                    BaseColumns._ID,
                    LibraryContract.RemoteIssues.NAME,
                    LibraryContract.RemoteIssues.GUID,
                    LibraryContract.RemoteIssues.PROCESS_MAX,
                    LibraryContract.RemoteIssues.PROCESS_PROGRESS,
                    LibraryContract.RemoteIssues.PROCESS_STATE,
                    LibraryContract.RemoteIssues.ENCRYPTION_IV,
                    LibraryContract.RemoteIssues.SINGLE_PRODUCT_ID,
                    LibraryContract.RemoteIssues.BUNDLE_PRODUCT_ID,
                    LibraryContract.RemoteIssues.ENCRYPTION_SOURCE_IV,
                    LibraryContract.RemoteIssues.SUBSCRIPTION_PRODUCT_IDS,
                    LibraryContract.RemoteIssues.PURCHASES_DESCRIPTION,
                    LibraryContract.RemoteIssues.DESCRIPTION,
                    LibraryContract.RemoteIssues.COVER_IMAGE_URL,
                    LibraryContract.RemoteIssues.COVER_IMAGE_SIZE,
                    LibraryContract.RemoteIssues.ID

            };

            int PRODUCT_TAG = 0;
            int PRODUCT_NAME = 1;
            int COUNT = 2;

            /**
             * Position of the max(published_at) expression, the newest publish time in the group.
             */
            int LAST_PUBLISHED_AT = 3;
            /**
             * Position 4 holds BaseColumns._ID.
             */
            int PLACEHOLDER_VALUE = 4;
            int NAME = 5;
            int GUID = 6;
            int PROCESS_MAX = 7;
            int PROCESS_VALUE = 8;
            int PROCESS_STATE = 9;
            /**
             * IV and SOURCE_IV point at the encryption_iv and encryption_source_iv columns.
             */
            int IV = 10;
            int SINGLE_PRODUCT_ID = 11;
            int BUNDLE_PRODUCT_ID = 12;
            int SOURCE_IV = 13;
            int SUBSCRIPTION_PRODUCT_IDS = 14;
            int PURCHASES_DESCRIPTION = 15;
            int DESCRIPTION = 16;
            int COVER_IMAGE_URL = 17;
            int COVER_IMAGE_SIZE = 18;
            int ID = 19;

        }

        /**
         * Updates every row the URI selects; a single-guid URI touches one issue, and notification
         * follows the URI's notify parameter.
         */
        public static void clearProcessState(final ContentResolver resolver, final Uri uri) {
            final ContentValues cv = new ContentValues(1);
            cv.putNull(LibraryContract.RemoteIssues.PROCESS_STATE);
            resolver.update(uri, cv, null, null);
        }

        public static void setProcessState(final ContentResolver resolver, final Uri uri, final String state) {
            final ContentValues cv = new ContentValues(1);
            cv.put(LibraryContract.RemoteIssues.PROCESS_STATE, state);
            resolver.update(uri, cv, null, null);
        }

        /**
         * Copies the first row of the query into toValues and reports whether a row existed.
         * toValues is cleared up front, so after a miss it is empty rather than holding the
         * previous row. Extra rows are ignored, and the cursor is closed even if the copy throws.
         */
        public static boolean loadInto(final ContentResolver resolver,
                                       final Uri uri,
                                       final String[] projection,
                                       final ContentValues toValues) {

            toValues.clear();

            boolean found = false;
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, projection, null, null, null);
                if ((null != cursor) && cursor.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, toValues);
                    found = true;
                }
            } finally {
                IOUtils.close(cursor);
            }
            return found;
        }

        public static String getIssueIdFromUri(final ContentResolver resolver,
                                               final Uri uri,
                                               final ContentValues recycleValues) {
            // Reuses recycleValues as scratch space, so its earlier contents are lost; returns
            // null when the URI selects no row.
            return (loadInto(resolver, uri, new String[]{ID}, recycleValues)) ? recycleValues.getAsString(ID) : null;
        }

        /**
         * Inverse of parseImageSize: width 800 and height 600 give "800x600".
         */
        public static String formatImageSize(final int width, final int height) {
            return width + "x" + height;
        }

        public static IntSize parseImageSize(final String size) {
            // A string with no x yields one element, so index 1 throws
            // ArrayIndexOutOfBoundsException; a non-numeric part throws NumberFormatException.
            final String[] widthAndHeight = size.split("x");
            return new IntSize(Integer.parseInt(widthAndHeight[0]), Integer.parseInt(widthAndHeight[1]));
        }

        /**
         * True only for exactly one matching row; guid is unique in the table, so the count is 0
         * or 1, and a null cursor counts as absent.
         */
        public static boolean issueExists(final ContentResolver contentResolver, final String GUID) {

            boolean exists = false;
            Cursor cursor = null;
            try {
                final Uri uri = buildRemoteIssueUri(GUID);
                cursor = contentResolver.query(uri, new String[]{BaseColumns._ID}, null, null, null);
                if (cursor == null) {
                    return false;
                }

                exists = (cursor.getCount() == 1);
            }
            finally {
                IOUtils.close(cursor);
            }
            return exists;
        }

        /**
         * Treats an issue as authorized when its first row has a non-empty encryption_key; no row,
         * a null cursor, or a null or empty key gives false.
         */
        public static boolean isAuthorized(final ContentResolver contentResolver, final Uri issue) {
            boolean authorized = false;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(issue, new String[]{ENCRYPTION_KEY}, null, null, null);
                if ((cursor == null) || !cursor.moveToFirst()) {
                    return false;
                }
                authorized = !TextUtils.isEmpty(cursor.getString(0));
            }
            finally {
                IOUtils.close(cursor);
            }
            return authorized;
        }
    }

    /**
     * Only delete accepts this URI; it clears every table inside one transaction.
     */
    Uri ALL = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALL).build();
}
