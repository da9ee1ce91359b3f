/*
 * Opens and migrates the SQLite database behind the library provider, which holds the single
 * remote_issues table. onCreate builds the table at the current schema. onUpgrade adds the columns
 * each later version introduced for databases older than MASTER_COVER, then drops and rebuilds
 * everything if the version still isn't CURRENT. A rebuild also deletes the issues cache directory
 * given to the constructor, so cached issue files never outlive the rows that describe them.
 */
package fi.selbenix.maggio.library.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.richiekit.Log;

import java.io.File;

public class LibraryDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "maggio-library.db";
    private static final String TEXT = "TEXT";

    /**
     * Only reCreateDatabase touches this directory; a plain onCreate on a fresh install leaves it
     * alone.
     */
    private final File mIssuesDir;

    /**
     * Version history of the library database schema.
     */
    interface Versions {
        int LAUNCH = 10;
        int BATCH_ID = 11;
        int WEBSTORE = 14;
        int IV_UPDATE = 15;
        int IAP = 16;
        int BUNDLE_PRODUCTS = 17;
        int ISSUE_DESCRIPTION = 18;
        int MASTER_COVER = 19;

        /**
         * The current version of the library database must be used here.
         */
        int CURRENT = MASTER_COVER;
    }

    interface Tables {
        String REMOTE_ISSUES = "remote_issues";
        /**
         * Tables dropped by reCreateDatabase; a new table must be listed here or it survives a
         * rebuild.
         */
        String[] ALL = {
                REMOTE_ISSUES,
        };
    }

    public LibraryDatabase(final Context context, final File issuesDir) {
        super(context, DATABASE_NAME, null, Versions.CURRENT);
        mIssuesDir = issuesDir;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.debug("");
        // Includes every column the upgrade steps add, so fresh and upgraded databases end with
        // the same remote_issues columns.
        db.execSQL("CREATE TABLE " + Tables.REMOTE_ISSUES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + LibraryContract.RemoteIssueColumns.GUID + " TEXT NOT NULL,"
                + LibraryContract.RemoteIssueColumns.ID + " INTEGER NOT NULL,"
                + LibraryContract.RemoteIssueColumns.CREATED_AT + " TEXT NOT NULL,"
                + LibraryContract.RemoteIssueColumns.UPDATED_AT + " TEXT NOT NULL,"
                + LibraryContract.RemoteIssueColumns.NAME + " TEXT NOT NULL,"
                + LibraryContract.RemoteIssueColumns.PRODUCT_NAME + " TEXT NOT NULL,"
                + LibraryContract.RemoteIssueColumns.PRODUCT_TAG + " TEXT NOT NULL,"
                + LibraryContract.RemoteIssueColumns.PUBLISHED + " INTEGER NOT NULL,"
                + LibraryContract.RemoteIssueColumns.PUBLISHED_AT + " TEXT NOT NULL,"
                + LibraryContract.RemoteIssueColumns.VARIANT_NAME + " TEXT NOT NULL,"
                + LibraryContract.RemoteIssueColumns.ARCHIVE_SIZE + " INTEGER,"
                + LibraryContract.RemoteIssueColumns.ARCHIVE_URL + " TEXT,"
                + LibraryContract.RemoteIssueColumns.ENCRYPTION_IV + " " + TEXT + ","
                + LibraryContract.RemoteIssueColumns.ENCRYPTION_KEY + " " + TEXT + ","
                + LibraryContract.RemoteIssueColumns.METADATA_SIZE + " INTEGER,"
                + LibraryContract.RemoteIssueColumns.METADATA_URL + " " + TEXT + ","
                + LibraryContract.RemoteIssueColumns.SOURCE_HASH + " " + TEXT + ","
                + LibraryContract.RemoteIssueColumns.SOURCE_SIZE + " INTEGER,"
                + LibraryContract.RemoteIssueColumns.METADATA_VERSION + " INTEGER NOT NULL,"
                + LibraryContract.RemoteIssueColumns.PACKAGE_VERSION + " INTEGER NOT NULL,"
                + LibraryContract.RemoteIssueColumns.PROCESS_PROGRESS + " INTEGER,"
                + LibraryContract.RemoteIssueColumns.PROCESS_MAX + " INTEGER,"
                + LibraryContract.RemoteIssueColumns.PROCESS_STATE + " TEXT,"

                // batchId added
                + LibraryContract.RemoteIssueColumns.BATCH_ID + " TEXT,"
                // singleProduct added in webstore
                + LibraryContract.RemoteIssueColumns.SINGLE_PRODUCT_ID + " TEXT,"
                // bundle product added in webstore
                + LibraryContract.RemoteIssueColumns.BUNDLE_PRODUCT_ID + " TEXT,"

                // IV Update source
                + LibraryContract.RemoteIssueColumns.ENCRYPTION_SOURCE_IV + " " + TEXT + ","
                + LibraryContract.RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS + " TEXT,"
                + LibraryContract.RemoteIssueColumns.PURCHASES_DESCRIPTION + " TEXT,"
                + LibraryContract.RemoteIssueColumns.DESCRIPTION + " TEXT,"

                // issue:master_cover_* (V19)
                + LibraryContract.RemoteIssueColumns.COVER_IMAGE_URL+ " TEXT,"
                + LibraryContract.RemoteIssueColumns.COVER_IMAGE_SIZE+ " TEXT,"

                // Only the guid is kept unique; a newer row with the same guid replaces the old one.
                + "UNIQUE (" + LibraryContract.RemoteIssueColumns.GUID + ") ON CONFLICT REPLACE)");
    }

    /**
     * Cache files are removed first; then each table is dropped and onCreate rebuilds the schema
     * with no rows.
     */
    private void reCreateDatabase(final SQLiteDatabase db) {
        IOUtils.deleteDirQuietly(mIssuesDir);
        for (String tableName : Tables.ALL) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        onCreate(db);
    }

    /**
     * ALTER TABLE ADD COLUMN leaves the new column NULL in existing rows; the type string is
     * appended as given.
     */
    private void addColumn(final SQLiteDatabase database, final String column, final String type) {
        Log.debug(column + ", " + type);
        database.execSQL("ALTER TABLE " + Tables.REMOTE_ISSUES
                + " ADD COLUMN "  + column + " " + type);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        Log.debug("upgrading library database from: " + oldVersion + " to " + newVersion);

        // Steps run in ascending version order and each fires only when the stored version
        // predates it, so no column is added twice.
        if (oldVersion < Versions.MASTER_COVER) {
            if (oldVersion < Versions.BATCH_ID) {
                addColumn(db, LibraryContract.RemoteIssueColumns.BATCH_ID, TEXT);
            }
            if (oldVersion < Versions.WEBSTORE) {
                addColumn(db, LibraryContract.RemoteIssueColumns.SINGLE_PRODUCT_ID, TEXT);
                addColumn(db, LibraryContract.RemoteIssueColumns.BUNDLE_PRODUCT_ID, TEXT);
            }
            if (oldVersion < Versions.IV_UPDATE) {
                addColumn(db, LibraryContract.RemoteIssueColumns.ENCRYPTION_SOURCE_IV, TEXT);
            }
            if (oldVersion < Versions.IAP) {
                addColumn(db, LibraryContract.RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS, TEXT);
            }
            if (oldVersion < Versions.BUNDLE_PRODUCTS) {
                addColumn(db, LibraryContract.RemoteIssueColumns.PURCHASES_DESCRIPTION, TEXT);
            }
            if (oldVersion < Versions.ISSUE_DESCRIPTION) {
                addColumn(db, LibraryContract.RemoteIssueColumns.DESCRIPTION, TEXT);
            }
            if (oldVersion < Versions.MASTER_COVER) {
                addColumn(db, LibraryContract.RemoteIssueColumns.COVER_IMAGE_URL, TEXT);
                addColumn(db, LibraryContract.RemoteIssueColumns.COVER_IMAGE_SIZE, TEXT);
                // Initial record cover URL with the large version.
                db.execSQL("UPDATE " + Tables.REMOTE_ISSUES + " SET "
                        + LibraryContract.RemoteIssueColumns.COVER_IMAGE_URL + "="
                        + "large_cover_image_url");
                // Initial record cover image size with the large version.
                db.execSQL("UPDATE " + Tables.REMOTE_ISSUES + " SET "
                        + LibraryContract.RemoteIssueColumns.COVER_IMAGE_SIZE + "="
                        + "large_cover_image_size");
            }
            // Marks the migration as finished so the check below leaves the upgraded data in
            // place.
            oldVersion = Versions.MASTER_COVER;
        }

        // If we have a version that is in the range that is no longer acceptig upgrades, then
        // delete the database and re-create.
        if (oldVersion != Versions.CURRENT) {
            Log.debug("database not upgraded to current version, re-creating");
            // Drops all issue rows and deletes the cached issue files along with them.
            reCreateDatabase(db);
        }
    }
}
