/*
 * Builds one standalone HTML string for an article. The head has a UTF-8 charset, a device-width
 * viewport and the feed CSS when there is any; the article element then holds the title, the
 * formatted date, the headline image and the content, and each of these is skipped when null.
 */
package fi.selbenix.maggio.library.news;

import android.text.TextUtils;

/**
 * Renders an article with inline content as one HTML page: the feed's CSS, the title, the date,
 * the headline image and the content.
 */
public final class NewsArticleHtmlRenderer {

    private NewsArticleHtmlRenderer() {
    }

    static String renderHtml(final NewsArticle article, final DateFormatter dateFormatter,
                             final String css) {
        final StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        if (css != null) {
            html.append("<style>").append(css).append("</style>");
        }
        html.append("</head><body><article>");
        // Title, date and image URL are HTML-escaped as text, while the content further down is
        // appended unescaped as markup.
        if (article.title != null) {
            html.append("<h1>").append(TextUtils.htmlEncode(article.title)).append("</h1>");
        }
        // The formatter may receive a null date; a null result from it drops the date paragraph.
        final String date = dateFormatter.getFormattedDate(article.date);
        if (date != null) {
            html.append("<p class=\"date\">").append(TextUtils.htmlEncode(date)).append("</p>");
        }
        if (article.getHeadlineImageUrl() != null) {
            html.append("<img class=\"headline\" src=\"")
                    .append(TextUtils.htmlEncode(article.getHeadlineImageUrl())).append("\">");
        }
        if (article.content != null) {
            html.append(article.content);
        }
        return html.append("</article></body></html>").toString();
    }
}
