/*
 * Defines the columns read for a single remote-issue query and turns the cursor's current row into
 * a DatabaseIssue. Each index constant is the position of its column in PROJECTION, so a cursor
 * built with that projection can be read by index, and adding, removing or reordering a column
 * means changing both. issueFromCursor reads only the row the cursor is on, so the caller
 * positions it.
 */
package fi.selbenix.maggio.library.loader;

import android.database.Cursor;
import android.net.Uri;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.richiekit.IntSize;

public class IssuesQuery
{
    public static String[] PROJECTION = {
            "guid",
            "name",
            "product_tag",
            "product_name",
            "single_product_id",
            "bundle_product",
            "subscription_product_ids",
            "purchases_description",
            "encryption_iv",
            "process_state",
            "description",
            "published_at",
            "cover_image_url",
            "cover_image_size",
            "id"
    };

    /**
     * These run from 0 to 14 in PROJECTION order; PROGRESS_STATE reads the process_state column
     * and BUNDLE_PRODUCT_ID reads bundle_product.
     */
    public static int GUID = 0;
    public static int NAME = 1;
    public static int PRODUCT_TAG = 2;
    public static int PRODUCT_NAME = 3;
    public static int SINGLE_PRODUCT_ID = 4;
    public static int BUNDLE_PRODUCT_ID = 5;
    public static int SUBSCRIPTION_PRODUCT_IDS = 6;
    public static int PURCHASES_DESCRIPTION = 7;
    public static int ENCRYPTION_IV = 8;
    public static int PROGRESS_STATE = 9;
    public static int DESCRIPTION = 10;
    public static int PUBLISHED_AT = 11;
    public static int COVER_IMAGE_URL = 12;
    public static int COVER_IMAGE_SIZE = 13;
    public static int ID = 14;

    public static DatabaseIssue issueFromCursor(Cursor cursor)
    {
        String guid = cursor.getString(GUID);
        Uri uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(guid);
        String[] subscriptionProductIDs;
        {
            String subscriptionProductIDsString = cursor.getString(SUBSCRIPTION_PRODUCT_IDS);
            if (subscriptionProductIDsString != null) {
                // The stored value is a comma-separated list: "a,b" gives two IDs, trailing empty
                // pieces are dropped by split, and an empty string yields one empty ID rather than
                // an empty array.
                subscriptionProductIDs = subscriptionProductIDsString.split(",");
            } else {
                subscriptionProductIDs = null;
            }
        }

        String coverImageSizeString = cursor.getString(COVER_IMAGE_SIZE);
        IntSize coverImageSize;
        if (coverImageSizeString != null) {
            coverImageSize = LibraryContract.RemoteIssues.parseImageSize(coverImageSizeString);
        } else {
            coverImageSize = null;
        }
        // DatabaseIssue takes its values by position, so this argument order must match its
        // constructor; the ID column is read as a string.
        return new DatabaseIssue(
                uri,
                guid,
                cursor.getString(ID),
                cursor.getString(ENCRYPTION_IV),
                cursor.getString(PROGRESS_STATE),
                cursor.getString(PUBLISHED_AT),
                cursor.getString(PRODUCT_TAG),
                cursor.getString(SINGLE_PRODUCT_ID),
                cursor.getString(BUNDLE_PRODUCT_ID),
                subscriptionProductIDs,
                cursor.getString(PURCHASES_DESCRIPTION),
                cursor.getString(PRODUCT_NAME),
                cursor.getString(NAME),
                cursor.getString(DESCRIPTION),
                cursor.getString(COVER_IMAGE_URL),
                coverImageSize
        );
    }
}
