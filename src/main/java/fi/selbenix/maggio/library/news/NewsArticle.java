/*
 * A feed article that Gson maps from the feed JSON and that moves between screens as a Parcelable.
 * The parcel constructor reads the fields in exactly the order writeToParcel writes them, with a
 * null date sent as Long.MIN_VALUE. shouldBeLoadedFromLink decides whether the article is rendered
 * from its inline content or loaded from its link.
 */
package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One article of a news feed. An article without content is shown by loading its link.
 */
public class NewsArticle implements Parcelable {

    @SerializedName("title")
    public String title;

    @SerializedName("date")
    public Date date;

    @SerializedName("link")
    public String link;

    @SerializedName("summary")
    public String summary;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("content")
    public String content;

    public NewsArticle() {
    }

    /**
     * The reading order must match writeToParcel field by field; any mismatch shifts every later
     * value into the wrong field.
     */
    private NewsArticle(final Parcel in) {
        title = in.readString();
        final long time = in.readLong();
        // Long.MIN_VALUE marks a missing date, the same value that writeToParcel writes for null.
        date = time == Long.MIN_VALUE ? null : new Date(time);
        link = in.readString();
        summary = in.readString();
        imageUrl = in.readString();
        content = in.readString();
    }

    public String getHeadlineImageUrl() {
        return imageUrl;
    }

    /**
     * The feed's images are served at one size, so the width is not passed on.
     */
    public String getThumbnailUrl(final int widthPx) {
        return imageUrl;
    }

    public String getHeadlineSummary() {
        return summary;
    }

    /**
     * True only when content is null or empty and the link is not. For example, content "" with a
     * link gives true, while an article with neither gives false.
     */
    public boolean shouldBeLoadedFromLink() {
        return TextUtils.isEmpty(content) && !TextUtils.isEmpty(link);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
        dest.writeString(link);
        dest.writeString(summary);
        dest.writeString(imageUrl);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewsArticle> CREATOR = new Creator<NewsArticle>() {
        @Override
        public NewsArticle createFromParcel(final Parcel in) {
            return new NewsArticle(in);
        }

        @Override
        public NewsArticle[] newArray(final int size) {
            return new NewsArticle[size];
        }
    };
}
