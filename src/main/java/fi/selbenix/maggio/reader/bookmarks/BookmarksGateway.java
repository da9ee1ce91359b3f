package fi.selbenix.maggio.reader.bookmarks;

/**
 * Where the reader keeps bookmarks; the app hands one in (Maggio.setBookmarksGateway). A bookmark
 * is a page number (PageViewModel.getIndexForExternalUse) of an issue, by the issue's GUID.
 */
public interface BookmarksGateway {

    interface BookmarksGatewayCallback {
        void onRequestFinished(boolean succeeded);
    }

    boolean isPageBookmarked(int pageNumber, String issueUuid);

    void addBookmark(int pageNumber, String title, String issueUuid, BookmarksGatewayCallback callback);

    void removeBookmark(int pageNumber, String issueUuid, BookmarksGatewayCallback callback);
}
