/*
 * Holds per-product access descriptions as one JSON-mappable object, parsed from or written back
 * to a string with Gson. Both constructors end in validate, so every instance has a non-null
 * description array in which each entry has a non-empty product tag. getDescription looks up an
 * entry by its tag.
 */
package fi.selbenix.maggio.library.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Json serialization is needed to save the product access description as a string in preferences.
 */
public class ProductAccessInformation {

    /**
     * JSON key of the array, so the stored string looks like
     * {"product_access":[{"product_tag":...,"access":...,"message":...,"action_title":...,"action_url":...}]}.
     */
    public static final String KEY_PRODUCT_ACCESS = "product_access";

    public static class Description {

        @SerializedName("product_tag")
        public String productTag;

        public boolean access;

        public String message;

        @SerializedName("action_title")
        public String actionTitle;

        @SerializedName("action_url")
        public String actionUrl;

    }

    private static class ProductAccess {

        @SerializedName(KEY_PRODUCT_ACCESS)
        Description[] productAccessDescriptions;

    }

    private final Gson mGson = new GsonBuilder().create();

    private final ProductAccess mProductAccess;

    public ProductAccessInformation(final String json) {
        mProductAccess = mGson.fromJson(json, ProductAccess.class);
        // A string without the product_access key, or with an entry whose tag is missing or empty,
        // throws IllegalStateException here, so no invalid instance is ever returned.
        validate();
    }

    public ProductAccessInformation(final Description[] productAccessDescriptions) {
        mProductAccess = new ProductAccess();
        mProductAccess.productAccessDescriptions = productAccessDescriptions;
        validate();
    }

    private void validate() {
        if (mProductAccess.productAccessDescriptions == null) {
            throw new IllegalStateException("No product access information");
        }
        for (final Description description : mProductAccess.productAccessDescriptions) {
            if (description.productTag == null || description.productTag.length() == 0) {
                throw new IllegalStateException("Description is missing a product tag");
            }
        }
    }

    public String getJsonRepresentation() {
        return mGson.toJson(mProductAccess);
    }

    /**
     * Find the matching product access description by product tag.
     * @param productTag tag of the product
     * @return matching product access description, or null if no match found.
     */
    public Description getDescription(final String productTag) {
        // Returns the first entry whose tag matches; productTag must be non-null because equals is
        // called on it.
        for (final Description description : mProductAccess.productAccessDescriptions) {
            if (productTag.equals(description.productTag)) {
                return description;
            }
        }
        return null;
    }

}
