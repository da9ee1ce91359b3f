/*
 * Turns a JSON issue list into a batch of content provider operations that mirror the server's
 * issues in the RemoteIssues table. For each issue, parse emits an update if a row with its guid
 * already exists, and an insert otherwise. Every row is tagged with a batch id that is fresh for
 * each parse call. A final delete then removes rows carrying any other id, so issues absent from
 * the response are dropped with the batch. Token, auth, analytics and product access data are
 * forwarded to the abstract callbacks. Issues whose archive has a newer package version are
 * collected and handed over after parsing.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.ProductAccessInformation;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class IssuesHandler extends AbstractHandler {
    private IssuesJsonStreamParser.VariantSelector mVariantSelector;
    /**
     * When true, an issue lacking an encryption iv or key is only logged, and its row is still
     * written.
     */
    private boolean mExpectAuthorized;

    public IssuesHandler(ContentResolver resolver, IssuesJsonStreamParser.VariantSelector variantSelector) {
        super(resolver);
        mVariantSelector = variantSelector;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public IssuesHandler withExpectAuthorized(boolean expectAuthorized) {
        mExpectAuthorized = expectAuthorized;
        return this;
    }

    @Override
    public void parseAndApply(InputStream in) throws IOException {
        super.parseAndApply(in);
        // Each operation targets a URI with notification turned off, so a single change notice on
        // the whole content URI is sent here after the superclass has processed the stream.
        mResolver.notifyChange(LibraryContract.RemoteIssues.CONTENT_URI, null, false);
    }

    @Override
    protected void parse(Reader r, final ArrayList<ContentProviderOperation> batch) throws IOException {
        // One id is shared by every row written in this call. Rows from earlier runs keep older
        // ids and are caught by the trailing delete.
        final String batchId = nextBatchId();

        final List<RemoteIssue> issuesWithUpdatedArchives = new ArrayList<>();
        new IssuesJsonStreamParser(mVariantSelector) {
            @Override
            protected void onRemoteIssue(JsonReader reader, RemoteIssue remoteIssue) {
                ContentProviderOperation.Builder op;

                RemoteIssue.IapProducts iapProducts = remoteIssue.iapProducts;
                RemoteIssue.Variant variant = remoteIssue.variant;

                if (mExpectAuthorized && (TextUtils.isEmpty(variant.iv) || TextUtils.isEmpty(variant.key))) {
                    Log.debug("expecting authorized data but encryption keys not present " + remoteIssue);
                }

                // Existence is checked with one query per issue while parsing, so the choice
                // between insert and update is made before any of the batch is applied.
                final boolean exists = LibraryContract.RemoteIssues.issueExists(mResolver, remoteIssue.guid);
                if (exists) {
                    // update query
                    final Uri uri = LibraryContract.RemoteIssues.appendNotify(LibraryContract.RemoteIssues.buildRemoteIssueUri(remoteIssue.guid), false);
                    op = ContentProviderOperation.newUpdate(uri);

                    // Only existing rows are checked, because a new issue has no stored package
                    // version to compare.
                    if (IssueArchiveUpdatePolicy.INSTANCE.isArchiveUpdated(remoteIssue)) {
                        issuesWithUpdatedArchives.add(remoteIssue);
                    }
                } else {
                    // insert query
                    op = ContentProviderOperation.newInsert(LibraryContract.RemoteIssues.appendNotify(LibraryContract.RemoteIssues.CONTENT_URI, false));
                    // The guid is written only on insert; an update finds its row through the guid
                    // in the URI.
                    op.withValue("guid", remoteIssue.guid);
                }

                op.withValue("product_name", remoteIssue.productName)
                        .withValue("created_at", "")
                        .withValue("name", remoteIssue.name)
                        .withValue("updated_at", "")
                        .withValue("id", remoteIssue.id)
                        .withValue("product_tag", remoteIssue.productTag)
                        .withValue("published", remoteIssue.isPublished ? 1 : 0)
                        .withValue("published_at", remoteIssue.publishedAt)
                        .withValue("metadata_version", remoteIssue.metadataVersion)
                        .withValue("package_version", remoteIssue.packageVersion)
                        .withValue("description", remoteIssue.description)
                        .withValue("cover_image_url", remoteIssue.coverImageUrl)
                        .withValue("cover_image_size", remoteIssue.coverImageSize)
                ;

                // Without purchase data these columns are omitted, so an update keeps their stored
                // values and an insert leaves them unset.
                if (iapProducts != null) {
                    op.withValue("single_product_id", iapProducts.singleProductIdentifier)
                            .withValue("bundle_product", iapProducts.bundleProduct)
                            .withValue("subscription_product_ids", iapProducts.getSubscriptionProductIdentifiersCsv())
                            .withValue("purchases_description", iapProducts.purchasesDescription)
                    ;
                }

                // The variant is read without a null check, so every parsed issue must carry one.
                op.withValue("variant_name", variant.name)
                        .withValue("archive_size", variant.archiveSize)
                        .withValue("archive_url", variant.archiveUrl)
                        .withValue("encryption_iv", variant.iv)
                        .withValue("encryption_key", variant.key)
                        .withValue("encryption_source_iv", variant.sourceIv)
                        .withValue("metadata_size", variant.metadataSize)
                        .withValue("metadata_url", variant.metadataUrl)
                        .withValue("source_hash", variant.sourceHash)
                        .withValue("source_size", variant.sourceSize)
                        .withValue("batch_id", batchId)
                ;

                batch.add(op.build());
            }

            @Override
            protected void onToken(String token) {
                IssuesHandler.this.onToken(token);
            }

            @Override
            protected void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes) {
                IssuesHandler.this.onAnalyticsGlobalAttributes(analyticsGlobalAttributes);
            }

            @Override
            protected void onAuthToken(String authToken) {
                IssuesHandler.this.onAuthToken(authToken);
            }

            @Override
            protected void onProductAccessInformation(ProductAccessInformation productAccessInformation) {
                IssuesHandler.this.onProductAccessInformation(productAccessInformation);
            }
        }.parse(r);

        // insert delete operation
        batch.add(ContentProviderOperation.newDelete(LibraryContract.RemoteIssues.CONTENT_URI)
                .withSelection("batch_id <> ?", new String[]{batchId})
                .build()
        );

        // Called once the whole stream is parsed, with an empty list when no existing issue gained
        // a newer package version.
        onIssuesWithUpdatedArchives(issuesWithUpdatedArchives);
    }

    private String nextBatchId() {
        // Sum of wall-clock and uptime milliseconds; for example, 1000000 plus 5000 gives
        // "1005000". The trailing delete relies on this value differing from ids stored by earlier
        // runs.
        return String.valueOf(System.currentTimeMillis() + SystemClock.uptimeMillis());
    }

    protected abstract void onToken(String token);
    protected abstract void onAuthToken(String authToken);
    protected abstract void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes);
    protected abstract void onIssuesWithUpdatedArchives(List<RemoteIssue> issuesWithUpdatedArchives);
    protected abstract void onProductAccessInformation(ProductAccessInformation productAccessInformation);
}
