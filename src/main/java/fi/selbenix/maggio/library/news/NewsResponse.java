/*
 * Gson target for a news feed that is also Parcelable, so NewsFragment can hand a whole feed to
 * NewsArticleActivity in an intent. The articles travel as a typed array through
 * NewsArticle.CREATOR, and the display configuration travels as a nested Parcelable that may be
 * null.
 */
package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A parsed news feed: its articles and how to show them.
 */
public class NewsResponse implements Parcelable {

    @SerializedName("articles")
    public NewsArticle[] articles;

    @SerializedName("configuration")
    public Configuration configuration;

    public NewsResponse() {
    }

    /**
     * Reads in the order writeToParcel writes, articles first and then the configuration;
     * createTypedArray and writeTypedArray both carry a null array through.
     */
    private NewsResponse(final Parcel in) {
        articles = in.createTypedArray(NewsArticle.CREATOR);
        // The class loader of Configuration is passed so that readParcelable can find its CREATOR.
        configuration = in.readParcelable(Configuration.class.getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeTypedArray(articles, flags);
        dest.writeParcelable(configuration, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewsResponse> CREATOR = new Creator<NewsResponse>() {
        @Override
        public NewsResponse createFromParcel(final Parcel in) {
            return new NewsResponse(in);
        }

        @Override
        public NewsResponse[] newArray(final int size) {
            return new NewsResponse[size];
        }
    };

    public static class Configuration implements Parcelable {

        /**
         * Defaults to true, so a feed whose configuration omits this key crops images. Gson keeps
         * field initialisers here because the class has a no-argument constructor.
         */
        @SerializedName("crop_images_to_fill")
        public boolean cropImagesToFill = true;

        @SerializedName("css_for_full_html_content")
        public String cssForFullHtmlContent;

        public Configuration() {
        }

        private Configuration(final Parcel in) {
            // The boolean travels as an int, 1 for true and 0 for false.
            cropImagesToFill = in.readInt() != 0;
            cssForFullHtmlContent = in.readString();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(cropImagesToFill ? 1 : 0);
            dest.writeString(cssForFullHtmlContent);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
            @Override
            public Configuration createFromParcel(final Parcel in) {
                return new Configuration(in);
            }

            @Override
            public Configuration[] newArray(final int size) {
                return new Configuration[size];
            }
        };
    }
}
