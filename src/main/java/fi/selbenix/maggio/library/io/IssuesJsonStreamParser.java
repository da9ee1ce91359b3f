/*
 * Streams an issue feed through Gson's JsonReader, building a RemoteIssue per issue object and
 * handing it and the feed's other sections to abstract callbacks that a subclass implements. The
 * root is either an object whose known keys route to section parsers, with unknown keys skipped,
 * or a bare array of issues. For each issue the VariantSelector is reset, asked about each variant
 * name, and given each variant it accepts. An issue reaches onRemoteIssue only if it had an
 * all_variants key, ends with a non-null variant and kept a cover URL; otherwise it is counted as
 * failed. The counters are never reset, so they accumulate across parse calls on one instance.
 */
package fi.selbenix.maggio.library.io;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.ui.ProductAccessInformation;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IssuesJsonStreamParser {
    /**
     * Passed as the fallback to ParseUtils.optString when reading an issue's published_at value.
     */
    public static final String NO_PUBLISHED_AT = "1970-01-01T00:00:00+00:00";

    /**
     * Per issue the call order is reset, then shouldParseVariant for each variant name under
     * all_variants, then onVariant for each accepted variant once its fields are read.
     */
    public interface VariantSelector {
        boolean shouldParseVariant(String variant);
        void onVariant(RemoteIssue issue, RemoteIssue.Variant variant);
        void reset();
    }

    private VariantSelector mVariantSelector;
    /**
     * Set true before each issue and cleared only by parseCover when the cover has no url;
     * parseIssue checks it after reading all keys.
     */
    private boolean mIssueParseOK;
    /**
     * Count of issues passed to onRemoteIssue.
     */
    private int mNumIssuesParsed;
    /**
     * Count of issues dropped by the check at the end of parseIssue.
     */
    private int mNumIssuesFailed;

    public IssuesJsonStreamParser(VariantSelector variantHandler) {
        if (variantHandler == null) {
            throw new IllegalArgumentException("variantHandler cannot be null");
        }
        mVariantSelector = variantHandler;
    }

    public int getNumIssuesParsed() {
        return mNumIssuesParsed;
    }

    public int getNumIssuesFailed() {
        return mNumIssuesFailed;
    }

    protected abstract void onToken(String token);
    protected abstract void onAuthToken(String token);
    protected abstract void onProductAccessInformation(ProductAccessInformation productAccessInformation);
    /**
     * Called while the reader sits at the end of the issue object, before parseIssue calls
     * endObject, so an implementation must leave the reader at that position.
     */
    protected abstract void onRemoteIssue(JsonReader jsonReader, RemoteIssue remoteIssue);
    protected abstract void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes);

    public void parse(Reader issuesJsonReader) throws IOException {
        JsonReader jsonReader = new JsonReader(issuesJsonReader);

        parseRemoteIssues(jsonReader);
    }

    public void parse(InputStream issuesJsonStream) throws IOException {
        // InputStreamReader without a charset argument decodes with the platform default charset.
        parse(new InputStreamReader(issuesJsonStream));
    }

    private void parseRemoteIssues(JsonReader jsonReader) throws IOException {
        // Peeking decides the root shape without consuming anything, so parseIssues can still call
        // beginArray itself.
        JsonToken token =  jsonReader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();

                if ("issues".equals(key)) {
                    parseIssues(jsonReader);
                } else if ("token".equals(key)) {
                    parseToken(jsonReader);
                } else if ("analytics_global_attributes".equals(key)) {
                    parseAnalyticsGlobalAttributes(jsonReader);
                } else if ("maggio_bearer_token".equals(key)) {
                    parseAuthToken(jsonReader);
                } else if ("product_access".equals(key)) {
                    parseProductAccess(jsonReader);
                } else {
                    // Skipping unknown keys lets the feed gain new top-level fields without
                    // breaking the parse.
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } else if (token == JsonToken.BEGIN_ARRAY) {
            parseIssues(jsonReader);
        } else {
            // A root that is a string, number, boolean or null is rejected.
            throw new JsonSyntaxException("expected begin object or begin array but was: " + token);
        }
    }

    private void parseIssues(JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();
        while(jsonReader.hasNext()) {
            // Reset per issue so that a missing cover in one issue does not mark the next one as
            // failed.
            mIssueParseOK = true;
            // Clears the selector's per-issue state before the issue's variants are offered to it.
            mVariantSelector.reset();
            parseIssue(jsonReader);
        }
        jsonReader.endArray();
    }

    private void parseToken(JsonReader jsonReader) throws IOException {
        String token = jsonReader.nextString();

        onToken(token);
    }

    /**
     * Copies a flat object of scalars into a JSONObject; booleans and strings keep their type, and
     * numbers are read with nextLong.
     */
    private void parseAnalyticsGlobalAttributes(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        JSONObject analyticsGlobalAttributes = new JSONObject();

        try {
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                switch (jsonReader.peek()) {
                    case STRING:
                        analyticsGlobalAttributes.put(key, jsonReader.nextString());
                        break;
                    case BOOLEAN:
                        analyticsGlobalAttributes.put(key, jsonReader.nextBoolean());
                        break;
                    case NUMBER:
                        analyticsGlobalAttributes.put(key, jsonReader.nextLong());
                        break;
                    // Nested objects, arrays and nulls are logged and skipped; continue goes
                    // straight on to the next key.
                    default:
                        Log.warn("Unsupported token type: " + jsonReader.peek());
                        jsonReader.skipValue();
                        continue;
                }
            }
        } catch (JSONException e) {
            Log.error(e);
        }

        // Delivered before endObject, so the callback sees the attributes gathered so far.
        onAnalyticsGlobalAttributes(analyticsGlobalAttributes);

        jsonReader.endObject();
    }

    private void parseAuthToken(JsonReader jsonReader) throws IOException {
        String authToken = jsonReader.nextString();

        onAuthToken(authToken);
    }

    /**
     * Reads an array of objects into Descriptions; a key that is absent leaves that field of the
     * Description at its default value.
     */
    private void parseProductAccess(JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();

        List<ProductAccessInformation.Description> productDescriptions = new ArrayList<>();

        while (jsonReader.hasNext()) {
            jsonReader.beginObject();

            ProductAccessInformation.Description description = new ProductAccessInformation.Description();

            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();

                if ("action_url".equals(key)) {
                    description.actionUrl = jsonReader.nextString();
                } else if ("access".equals(key)) {
                    description.access = jsonReader.nextBoolean();
                } else if ("message".equals(key)) {
                    description.message = jsonReader.nextString();
                } else if ("action_title".equals(key)) {
                    description.actionTitle = jsonReader.nextString();
                } else if ("product_tag".equals(key)) {
                    description.productTag = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();

            // Every entry is added, even one with no recognised keys.
            productDescriptions.add(description);
        }

        jsonReader.endArray();

        // An empty product_access array triggers no callback at all.
        if (productDescriptions.size() > 0) {
            ProductAccessInformation.Description[] descriptions = productDescriptions.toArray(new ProductAccessInformation.Description[productDescriptions.size()]);
            ProductAccessInformation productAccessInformation = new ProductAccessInformation(descriptions);
            onProductAccessInformation(productAccessInformation);
        }
    }

    private void parseIssue(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        RemoteIssue remoteIssue = new RemoteIssue();

        // Tracks whether the key was present at all, separately from whether any variant was
        // accepted.
        boolean hasVariants = false;
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            if ("id".equals(key)) {
                remoteIssue.id = jsonReader.nextInt();
            } else if ("guid".equals(key)) {
                remoteIssue.guid = jsonReader.nextString();
            } else if ("name".equals(key)) {
                remoteIssue.name = jsonReader.nextString();
            } else if ("product_name".equals(key)) {
                remoteIssue.productName = jsonReader.nextString();
            } else if ("product_tag".equals(key)) {
                remoteIssue.productTag = jsonReader.nextString();
            } else if ("published_at".equals(key)) {
                // ParseUtils.optString is given NO_PUBLISHED_AT as the fallback value.
                remoteIssue.publishedAt = ParseUtils.optString(jsonReader, NO_PUBLISHED_AT);
            } else if ("iap_products".equals(key)) {
                parseIapProducts(jsonReader, remoteIssue);
            } else if ("master_cover".equals(key)) {
                parseCover(jsonReader, remoteIssue);
            } else if ("all_variants".equals(key)) {
                // Set as soon as the key is seen, even if the selector then rejects every variant;
                // the variant null check catches that case.
                hasVariants = true;
                parseVariants(jsonReader, remoteIssue);
            } else if ("version_state".equals(key)) {
                parseVersionState(jsonReader, remoteIssue);
            } else if ("description".equals(key)) {
                // Only a string description is stored; any other type is skipped and leaves the
                // field unset.
                if (jsonReader.peek() == JsonToken.STRING) {
                    remoteIssue.description = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            } else {
                jsonReader.skipValue();
            }
        }

        // An issue fails if any one condition holds: no all_variants key, no variant set after the
        // variants were offered to the selector, or a cover without a url.
        if (!hasVariants || remoteIssue.variant == null || !mIssueParseOK) {
            mNumIssuesFailed += 1;
            Log.warn("issue is missing required data and is skipped, issue: " + remoteIssue +
                    ", parsed: " + mNumIssuesParsed +
                    ", failed: " + mNumIssuesFailed);
        } else {
            mNumIssuesParsed += 1;
            // Called before endObject, so the reader is still inside this issue object.
            onRemoteIssue(jsonReader, remoteIssue);
        }

        jsonReader.endObject();
    }

    /**
     * Reads an issue's purchase options; product identifiers are lowercased with Locale.US so the
     * result does not depend on the device locale.
     */
    private void parseIapProducts(JsonReader jsonReader, RemoteIssue remoteIssue) throws IOException {
        RemoteIssue.IapProducts iapProducts = new RemoteIssue.IapProducts();

        jsonReader.beginObject();
        while(jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            if ("single_product_id".equals(key)) {
                iapProducts.singleProductIdentifier = jsonReader.nextString().toLowerCase(Locale.US);
            } else if ("bundle_product".equals(key)) {
                iapProducts.bundleProduct = jsonReader.nextString().toLowerCase(Locale.US);
            } else if ("play_purchases_description".equals(key)) {
                iapProducts.purchasesDescription = jsonReader.nextString();
            } else if ("play_subscription_products".equals(key)) {
                iapProducts.subscriptionProducts = parseIapSubscriptionProducts(jsonReader);
            } else if ("purchases_description".equals(key)) {
                if (iapProducts.purchasesDescription == null) {
                    iapProducts.purchasesDescription = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            } else if ("subscription_products".equals(key)) {
                if (iapProducts.subscriptionProducts == null) {
                    iapProducts.subscriptionProducts = parseIapSubscriptionProducts(jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            } else {
                jsonReader.skipValue();
            }
        }
        // Assigned even for an empty object, so an issue with an iap_products key always ends up
        // with a non-null iapProducts.
        remoteIssue.iapProducts = iapProducts;
        jsonReader.endObject();
    }

    /**
     * Reads an array of subscription objects into an array sorted by months. Identifiers are
     * lowercased, and product_tags must be an array of strings.
     */
    private RemoteIssue.IapProducts.SubscriptionProduct[] parseIapSubscriptionProducts(JsonReader jsonReader) throws IOException {
        List<RemoteIssue.IapProducts.SubscriptionProduct> subscriptionProducts = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            RemoteIssue.IapProducts.SubscriptionProduct subscriptionProduct = new RemoteIssue.IapProducts.SubscriptionProduct();

            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();

                if ("kind".equals(key)) {
                    subscriptionProduct.kind = jsonReader.nextString();
                } else if ("identifier".equals(key)) {
                    subscriptionProduct.identifier = jsonReader.nextString().toLowerCase(Locale.US);
                } else if ("autorenewing".equals(key)) {
                    subscriptionProduct.autorenewing = jsonReader.nextBoolean();
                } else if ("months".equals(key)) {
                    subscriptionProduct.months = jsonReader.nextInt();
                } else if ("product_tags".equals(key)) {
                    jsonReader.beginArray();
                    List<String> productTags = new ArrayList<>();
                    while (jsonReader.hasNext()) {
                        productTags.add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                    subscriptionProduct.productTags = productTags.toArray(new String[productTags.size()]);
                } else {
                    jsonReader.skipValue();
                }
            }
            // Added even if some keys were missing; those fields keep their defaults.
            subscriptionProducts.add(subscriptionProduct);

            jsonReader.endObject();
        }
        jsonReader.endArray();

        // Example: entries with months 12, 1 and 6 come out as 1, 6, 12; Collections.sort is
        // stable, so entries with equal months keep their feed order.
        sortSubscriptionProducts(subscriptionProducts);

        return subscriptionProducts.toArray(new RemoteIssue.IapProducts.SubscriptionProduct[subscriptionProducts.size()]);
    }

    private void sortSubscriptionProducts(List<RemoteIssue.IapProducts.SubscriptionProduct> subscriptionProducts) {
        Collections.sort(subscriptionProducts, new Comparator<RemoteIssue.IapProducts.SubscriptionProduct>() {
            @Override
            public int compare(RemoteIssue.IapProducts.SubscriptionProduct a,
                               RemoteIssue.IapProducts.SubscriptionProduct b) {
                // Comparing rather than subtracting the two values means the result cannot
                // overflow.
                return a.months < b.months ? -1 : a.months == b.months ? 0 : 1;
            }
        });
    }

    /**
     * Reads the master cover; width and height start at 0, so a cover with only a url gets the
     * size "0x0".
     */
    private void parseCover(JsonReader jsonReader, RemoteIssue remoteIssue) throws IOException {
        String url = null;
        int width = 0;
        int height = 0;

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            if ("url".equals(key)) {
                url = jsonReader.nextString();
            } else if("width".equals(key)) {
                width = jsonReader.nextInt();
            } else if("height".equals(key)) {
                height = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        // A missing url fails the whole issue through mIssueParseOK, but the rest of the issue is
        // still read so the reader stays aligned.
        if (url == null) {
            Log.error("URL is missing. URL: " + url);
            mIssueParseOK = false;
        } else {
            remoteIssue.coverImageUrl = url;
            // Example: width 800 and height 1200 give "800x1200".
            remoteIssue.coverImageSize = width+"x"+height;
        }
    }

    /**
     * Reads the object that maps variant names to their details. The selector filters by name
     * first, and each variant it accepts is built and passed to onVariant.
     */
    private void parseVariants(JsonReader jsonReader, RemoteIssue remoteIssue) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String variantName = jsonReader.nextName();

            if (!mVariantSelector.shouldParseVariant(variantName)) {
                // skipValue consumes the whole nested object of the rejected variant.
                jsonReader.skipValue();
                continue;
            }

            RemoteIssue.Variant variant = new RemoteIssue.Variant();
            variant.name = variantName;

            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();

                if ("archive_url".equals(key)) {
                    variant.archiveUrl = jsonReader.nextString();
                } else if ("iv".equals(key)) {
                    variant.iv = jsonReader.nextString();
                } else if ("key".equals(key)) {
                    variant.key = jsonReader.nextString();
                } else if ("source_iv".equals(key)) {
                    variant.sourceIv = jsonReader.nextString();
                } else if ("metadata_url".equals(key)) {
                    variant.metadataUrl = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            // onVariant is the only route by which a parsed variant leaves this method; it is
            // called before endObject, while the reader is at the end of the variant object.
            mVariantSelector.onVariant(remoteIssue, variant);
            jsonReader.endObject();
        }
        jsonReader.endObject();
    }

    /**
     * Reads metadata_version and package_version as ints into the issue and skips any other keys.
     */
    private void parseVersionState(JsonReader jsonReader, RemoteIssue remoteIssue) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            if ("metadata_version".equals(key)) {
                remoteIssue.metadataVersion = jsonReader.nextInt();
            } else if ("package_version".equals(key)) {
                remoteIssue.packageVersion = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }
}
