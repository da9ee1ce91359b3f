/*
 * Exercises the RemoteIssues queries of the library content provider through a ContentResolver
 * over three inserted rows: two magazine issues and one weekly, with m1 published first, w1 next
 * and m2 last. The tests read one column at a time through column() and check which rows each URI
 * builder matches and in what order, then check the products aggregate, which has one row per
 * product tag.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryProviderTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The publish times set the order below: m1 comes earliest, w1 two weeks later, and m2
        // last.
        insert("m1", 1, "magazine", "2019-01-01T08:00:00+02:00");
        insert("m2", 2, "magazine", "2019-02-01T08:00:00+02:00");
        insert("w1", 3, "weekly", "2019-01-15T08:00:00+02:00");
    }

    /**
     * Only m1 gets an ENCRYPTION_KEY, and that is what makes it the one authorized issue in the
     * tests.
     */
    private void insert(String guid, int id, String productTag, String publishedAt) {
        ContentValues values = new ContentValues();
        values.put(RemoteIssues.GUID, guid);
        values.put(RemoteIssues.ID, id);
        values.put(RemoteIssues.NAME, guid);
        values.put(RemoteIssues.PRODUCT_TAG, productTag);
        values.put(RemoteIssues.PRODUCT_NAME, productTag + " product");
        values.put(RemoteIssues.PUBLISHED_AT, publishedAt);
        values.put(RemoteIssues.PUBLISHED, 1);
        values.put(RemoteIssues.CREATED_AT, "");
        values.put(RemoteIssues.UPDATED_AT, "");
        values.put(RemoteIssues.VARIANT_NAME, "android_webp_1080");
        values.put(RemoteIssues.METADATA_VERSION, 1);
        values.put(RemoteIssues.PACKAGE_VERSION, 1);
        if (guid.equals("m1")) {
            values.put(RemoteIssues.ENCRYPTION_KEY, "0a0b");
        }
        mResolver.insert(RemoteIssues.CONTENT_URI, values);
    }

    /**
     * Collects one column as strings in cursor order; a null sortOrder leaves the order to the
     * provider.
     */
    private List<String> column(Uri uri, String column, String sortOrder) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = mResolver.query(uri, new String[]{column}, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    @Test
    public void issuesAreFoundByGuidTagAndTags() {
        assertEquals(List.of("m2"), column(RemoteIssues.buildRemoteIssueUri("m2"), RemoteIssues.GUID, null));
        // Last published first gives m2 before m1, and the tag leaves w1 out.
        assertEquals(List.of("m2", "m1"), column(RemoteIssues.buildByProductTagUri("magazine"), RemoteIssues.GUID, RemoteIssues.SORT_LAST_PUBLISHED_FIRST));
        // With two tags the rows interleave by publish time: m2, then w1, then m1.
        assertEquals(List.of("m2", "w1", "m1"), column(RemoteIssues.buildByProductsTagUri(new String[]{"magazine", "weekly"}), RemoteIssues.GUID, RemoteIssues.SORT_LAST_PUBLISHED_FIRST));
        // An unmatched tag adds no rows, so only w1 comes back.
        assertEquals(List.of("w1"), column(RemoteIssues.buildByProductsTagUri(new String[]{"weekly", "other"}), RemoteIssues.GUID, null));
        assertTrue(RemoteIssues.issueExists(mResolver, "w1"));
        assertFalse(RemoteIssues.issueExists(mResolver, "x"));
        // m1 has a key and is authorized; m2 has none and is not.
        assertTrue(RemoteIssues.isAuthorized(mResolver, RemoteIssues.buildRemoteIssueUri("m1")));
        assertFalse(RemoteIssues.isAuthorized(mResolver, RemoteIssues.buildRemoteIssueUri("m2")));
    }

    @Test
    public void productsGiveTheLatestIssueAndTheCountOfEach() {
        List<String> rows = new ArrayList<>();
        // A null projection returns the provider's full products columns, read by the
        // ProductsQuery indices.
        try (Cursor cursor = mResolver.query(RemoteIssues.PRODUCTS_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(RemoteIssues.ProductsQuery.PRODUCT_TAG) + " " + cursor.getInt(RemoteIssues.ProductsQuery.COUNT)
                        + " " + cursor.getString(RemoteIssues.ProductsQuery.GUID));
            }
        }
        // One row per tag, in tag order: magazine counts 2 issues and names its latest, m2; weekly
        // has only w1.
        assertEquals(List.of("magazine 2 m2", "weekly 1 w1"), rows);
    }
}
