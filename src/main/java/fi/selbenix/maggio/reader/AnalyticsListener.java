package fi.selbenix.maggio.reader;

import java.util.Date;

/**
 * Reading events of an issue. Gestures are "tap", "leftswipe" or "rightswipe"; orientations are
 * "portrait", "landscape" or "unknown". pageIndex is 0-based.
 */
public interface AnalyticsListener {

    interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProductName();

        String getProductTag();

        Date getPublishDate();
    }

    void onNavigatedToPage(AnalyticsInfo info, int pageIndex, String pageTitle, String pageCategory, String pageAnalyticsID, String gesture, String orientation);

    void onNavigatedToThumbnailGrid(AnalyticsInfo info, String gesture, String orientation);

    void onRotated(AnalyticsInfo info, String orientation);

    void onIssueReadingActivityDestroy(AnalyticsInfo info);
}
