/*
 * Describes one tab as configured in JSON, read by Gson into public fields, with an optional
 * nested NewsFeedConfig. getProductTags merges the plural and singular tag keys into one array,
 * and getPinning maps the pinning string onto the PINNING_ constants. equals and hashCode cover
 * the same twelve fields, comparing arrays by content and the nested NewsFeedConfig through its
 * own equals, so configurations can be compared or used as map keys.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

@SuppressWarnings("unused")
public class TabConfiguration {

    @SerializedName("main_product_tags")
    public String[] mainProductTags;

    public String identifier;
    public String name;

    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;

    @SerializedName("product_tag")
    public String productTag;

    @SerializedName("product_tags")
    public String[] productTags;

    @SerializedName("news_feed_config")
    public NewsFeedConfig newsFeedConfig;

    @SerializedName("url_content")
    public String contentUrl;

    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;

    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;

    @SerializedName("springboard_tabs")
    public String[] springboardTabs;

    public String pinning;

    /**
     * Marks int values that hold one of the PINNING_ constants; with SOURCE retention it is
     * dropped from the compiled class and enforces nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {
    }
    public static final int PINNING_NONE = 0, PINNING_LEFT = 1, PINNING_RIGHT = 2;

    /**
     * Prefers the product_tags array; when that is null but product_tag is set, wraps the single
     * tag in a one-element array; with neither set it returns null. The field's own array is
     * returned rather than a copy, so caller changes alter this object. An empty product_tags
     * array is returned as is and does not fall back to product_tag.
     */
    public String[] getProductTags() {
        String[] productTags = null;
        if (this.productTags != null) {
            productTags = this.productTags;
        } else if (productTag != null) {
            productTags = new String[] { productTag };
        }
        return productTags;
    }

    @Pinning
    public int getPinning() {
        // Matching is exact and case-sensitive: "left" gives PINNING_LEFT, "right" gives
        // PINNING_RIGHT, and null, "Left" or any other text gives PINNING_NONE.
        return "left".equals(pinning) ? PINNING_LEFT
                : "right".equals(pinning) ? PINNING_RIGHT : PINNING_NONE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TabConfiguration{");
        sb.append("mainProductTags=").append(Arrays.toString(mainProductTags));
        sb.append(", identifier='").append(identifier).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", secondaryProductTags=").append(Arrays.toString(secondaryProductTags));
        sb.append(", productTag='").append(productTag).append('\'');
        sb.append(", productTags=").append(Arrays.toString(productTags));
        sb.append(", newsFeedConfig=").append(newsFeedConfig);
        sb.append(", contentUrl='").append(contentUrl).append('\'');
        sb.append(", publishDateAdditionalSecondaryProductTags=").append(
                Arrays.toString(publishDateAdditionalSecondaryProductTags));
        sb.append(", publishDateTimezone='").append(publishDateTimezone).append('\'');
        sb.append(", springboardTabs=").append(Arrays.toString(springboardTabs));
        sb.append(", pinning='").append(pinning).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing runtime classes means an instance of a subclass never equals a plain
        // TabConfiguration, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TabConfiguration that = (TabConfiguration) o;

        // Arrays.equals compares element by element: two null arrays are equal, but a null array
        // and an empty one are not.
        if (!Arrays.equals(mainProductTags, that.mainProductTags)) {
            return false;
        }
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (!Arrays.equals(secondaryProductTags, that.secondaryProductTags)) {
            return false;
        }
        if (productTag != null ? !productTag.equals(that.productTag) : that.productTag != null) {
            return false;
        }
        if (!Arrays.equals(productTags, that.productTags)) {
            return false;
        }
        if (newsFeedConfig != null ? !newsFeedConfig.equals(that.newsFeedConfig) :
                that.newsFeedConfig != null) {
            return false;
        }
        if (contentUrl != null ? !contentUrl.equals(that.contentUrl) : that.contentUrl != null) {
            return false;
        }
        if (!Arrays.equals(publishDateAdditionalSecondaryProductTags,
                that.publishDateAdditionalSecondaryProductTags)) {
            return false;
        }
        if (publishDateTimezone != null ? !publishDateTimezone.equals(that.publishDateTimezone) :
                that.publishDateTimezone != null) {
            return false;
        }
        if (!Arrays.equals(springboardTabs, that.springboardTabs)) {
            return false;
        }
        // The fields checked here must match those hashed in hashCode; adding a field to one but
        // not the other breaks hash-based collections.
        return pinning != null ? pinning.equals(that.pinning) : that.pinning == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields in the same order as equals with the usual multiply-by-31
        // scheme; null fields add 0 and arrays hash by content.
        int result = Arrays.hashCode(mainProductTags);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + (productTag != null ? productTag.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(productTags);
        result = 31 * result + (newsFeedConfig != null ? newsFeedConfig.hashCode() : 0);
        result = 31 * result + (contentUrl != null ? contentUrl.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(publishDateAdditionalSecondaryProductTags);
        result = 31 * result + (publishDateTimezone != null ? publishDateTimezone.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(springboardTabs);
        result = 31 * result + (pinning != null ? pinning.hashCode() : 0);
        return result;
    }

    public static class NewsFeedConfig {

        public String url;

        @SerializedName("disable_big_style_for_first_article")
        public int disableBigStyleForFirstArticle;

        /**
         * Any value other than 0 disables the big first article, e.g. 1 or -1 returns false; when
         * the key is missing the field stays 0 and the big style is enabled.
         */
        public boolean isBigStyleEnabledForFirstArticle() {
            return disableBigStyleForFirstArticle == 0;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("NewsFeedConfig{");
            sb.append("disableBigStyleForFirstArticle=").append(disableBigStyleForFirstArticle);
            sb.append(", url='").append(url).append('\'');
            sb.append('}');
            return sb.toString();
        }

        /**
         * Two configs are equal when both the flag and the url match, the same two fields that
         * hashCode combines.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final NewsFeedConfig that = (NewsFeedConfig) o;

            if (disableBigStyleForFirstArticle != that.disableBigStyleForFirstArticle) {
                return false;
            }
            return url != null ? url.equals(that.url) : that.url == null;
        }

        @Override
        public int hashCode() {
            int result = disableBigStyleForFirstArticle;
            result = 31 * result + (url != null ? url.hashCode() : 0);
            return result;
        }
    }
}
