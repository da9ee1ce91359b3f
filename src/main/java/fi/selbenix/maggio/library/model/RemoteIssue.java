/*
 * Holds one issue as delivered in JSON, mapped by Gson through the @SerializedName keys onto
 * public fields. A nested Variant describes the downloadable archive and metadata, and an
 * IapProducts block carries the in-app purchase identifiers. The types do no more than copy and
 * format: Variant can be copied field by field, and IapProducts can join its subscription
 * identifiers into one comma-separated string. Each toString nests the toString of its children,
 * so one call on RemoteIssue prints the whole tree with the iv and key values masked.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RemoteIssue {

    public int id;
    public String guid;
    public String name;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;

    @SerializedName("product_name")
    public String productName;

    @SerializedName("product_tag")
    public String productTag;

    // The JSON key "published" fills a field named isPublished; when the key is absent the field
    // keeps its default of false.
    @SerializedName("published")
    public boolean isPublished;

    @SerializedName("published_at")
    public String publishedAt;

    @SerializedName("iap_products")
    public IapProducts iapProducts;

    @SerializedName("description")
    public String description;

    public String coverImageUrl;

    public String coverImageSize;

    public Variant variant;

    // Both version numbers stay 0 when the JSON omits them, so a 0 here cannot be told apart from
    // a missing value.
    public int metadataVersion;
    public int packageVersion;

    // Sizes are held as long, so values above Integer.MAX_VALUE (about 2.1 billion) still fit.
    public static class Variant {
        public String name;
        public long archiveSize;
        public String archiveUrl;
        public String iv;
        public String key;
        public String sourceIv;
        public long metadataSize;
        public String metadataUrl;
        public String sourceHash;
        public long sourceSize;

        public Variant() {
        }

        /**
         * Copies all ten fields; since each is a primitive or an immutable String, later
         * assignments on either object do not show in the other.
         */
        public Variant(final Variant original) {
            this.name = original.name;
            this.archiveSize = original.archiveSize;
            this.archiveUrl = original.archiveUrl;
            this.iv = original.iv;
            this.key = original.key;
            this.sourceIv = original.sourceIv;
            this.metadataSize = original.metadataSize;
            this.metadataUrl = original.metadataUrl;
            this.sourceHash = original.sourceHash;
            this.sourceSize = original.sourceSize;
        }

        @Override
        public String toString() {
            // iv and key print as '***' when set and as null otherwise, so logging a Variant never
            // writes their values; every other field prints as is.
            return "Variant{"
                    + "name='" + name + '\''
                    + ", archiveSize=" + archiveSize
                    + ", archiveUrl='" + archiveUrl + '\''
                    + ", iv=" + (iv == null ? "null" : "'***'")
                    + ", key=" + (key == null ? "null" : "'***'")
                    + ", sourceIv='" + sourceIv + '\''
                    + ", metadataSize=" + metadataSize
                    + ", metadataUrl='" + metadataUrl + '\''
                    + ", sourceHash='" + sourceHash + '\''
                    + ", sourceSize=" + sourceSize
                    + '}';
        }
    }

    public static class IapProducts {
        @SerializedName("single_product_id")
        public String singleProductIdentifier;

        @SerializedName("purchases_description")
        public String purchasesDescription;

        @SerializedName("iap_products")
        public SubscriptionProduct[] subscriptionProducts;

        /**
         * Joins each subscription identifier in array order with commas and no spaces, e.g.
         * identifiers a, b and c give "a,b,c". Returns null when the array is null and an empty
         * string when it has no elements; a null identifier is appended as the text null.
         */
        public String getSubscriptionProductIdentifiersCsv() {
            String csv = null;
            if (subscriptionProducts != null) {
                final StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < subscriptionProducts.length; i++) {
                    if (i > 0){
                        stringBuilder.append(",");
                    }
                    final SubscriptionProduct subscription = subscriptionProducts[i];
                    stringBuilder.append(subscription.identifier);
                }
                csv = stringBuilder.toString();
            }
            return csv;
        }

        @SerializedName("bundle_product")
        public String bundleProduct;

        /**
         * Prints only the single and bundle product identifiers; purchasesDescription and the
         * subscription array are left out.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("IapProducts {");
            sb.append("singleProductIdentifier=").append(singleProductIdentifier);
            sb.append(", bundleProduct='").append(bundleProduct).append('\'');
            sb.append('}');
            return sb.toString();
        }

        public static class SubscriptionProduct {
            public String kind;
            public String identifier;
            public boolean autorenewing;
            public int months;

            @SerializedName("product_tags")
            public String[] productTags;

            @Override
            public String toString() {
                return "SubscriptionProducts{"
                        + "kind='" + kind + '\''
                        + ", identifier='" + identifier + '\''
                        + ", autorenewing=" + autorenewing
                        + ", months=" + months
                        + ", productTags=" + Arrays.toString(productTags)
                        + '}';
            }
        }
    }

    @Override
    public String toString() {
        // iapProducts and variant are printed through their own toString, so the variant's iv and
        // key stay masked here too.
        return "RemoteIssue{"
                + "id=" + id
                + ", guid='" + guid + '\''
                + ", name='" + name + '\''
                + ", createdAt='" + createdAt + '\''
                + ", updatedAt='" + updatedAt + '\''
                + ", productName='" + productName + '\''
                + ", productTag='" + productTag + '\''
                + ", isPublished=" + isPublished
                + ", publishedAt='" + publishedAt + '\''
                + ", iapProducts=" + iapProducts
                + ", description='" + description + '\''
                + ", coverImageUrl='" + coverImageUrl + '\''
                + ", coverImageSize='" + coverImageSize + '\''
                + ", variant=" + variant
                + ", metadataVersion=" + metadataVersion
                + ", packageVersion=" + packageVersion
                + '}';
    }
}
