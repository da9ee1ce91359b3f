/*
 * Builds an Issue model from an issue XML stream using Android's pull parser: the root attributes,
 * the articles, each page's portrait and landscape orientations with their file references, HTML
 * overlays, and ad descriptions. The methods work as a recursive descent. parseIssueWithParser
 * hands each items element to parseArticles, which hands each page to parsePage, and from there
 * objects_positioned goes to parseObjectsPositioned and then parseObject. Each of these starts on
 * its own start tag and returns on its matching end tag, so the caller's next() moves past it. An
 * AdInfo map made per items element is passed down and filled by parseObject. When the issue uses
 * spreads, ad pages and per-spread orientations are adjusted after reading; a parse that throws is
 * logged and gives null.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one SimpleDateFormat, so one instance should not parse on several threads at once;
 * otherwise each parse call is independent.
 */
public class IssueXMLParser {

    /**
     * A null namespace makes require() skip the namespace check, which matches the parser being
     * created with namespace processing turned off.
     */
    private final static String ns = null;

    /**
     * Any exception that reaches here is logged and wrapped in XMLParsingException. parsePrivate
     * already turns its own parse failures into a null result, so callers must handle a null Issue
     * as well as the exception.
     */
    public Issue parse(InputStream is) throws XMLParsingException {
        try {
            return parsePrivate(is);
        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
            throw new XMLParsingException("XML parsing error", e);
        }

    }

    /**
     * Takes ownership of the stream: it is closed in the finally block whether parsing succeeds,
     * returns null or throws, so the caller must not reuse it. Exceptions from parser setup,
     * malformed XML, a missing required attribute or a failed structure check are all logged and
     * give null.
     */
    private Issue parsePrivate(InputStream is) throws XmlPullParserException, IOException, XMLParsingException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser detect the encoding from the XML declaration or
            // byte order mark.
            parser.setInput(is, null);
            // Skips the prolog and whitespace so the parser rests on the root start tag, which
            // parseIssueWithParser requires to be issue.
            parser.nextTag();
            return parseIssueWithParser(parser);

        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
            return null;

        } finally {
            try {
                is.close();

            } catch (Exception e) {
                Log.error("Closing issue InputStream failed with exception", e);
            }
        }
    }

    private String parseFilePath(String filePathString) throws XmlPullParserException, IOException, XMLParsingException {
        String prefix = "file://";
        if (!filePathString.startsWith(prefix)) {
            return null;
        }

        return filePathString.substring(prefix.length());
    }


    /**
     * A missing attribute counts as false. Present values go through parseBoolean, so "true" and
     * "2" give true, while "0" and "yes" give false.
     */
    private boolean getBooleanAttribute(XmlPullParser parser, String attribute) {
        String attributeString = parser.getAttributeValue(null, attribute);
        if (null != attributeString && parseBoolean(attributeString)) {
            return true;
        }
        return false;
    }

    /**
     * Must be called with the parser on a page start tag. The loop starts on that same event,
     * which is why the "page" branch below can read the element's own attributes. The method
     * returns on the matching end tag. It returns null when the page may be replaced by customized
     * ads and the caller uses them, so callers must skip null. Running out of document before the
     * page closes throws.
     */
    private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> adInfoHashMap, boolean customizedAds) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "page");
        Page page = new Page();

        // Tracks the verticalpage or horizontalpage element that is currently open. Child elements
        // that carry file paths need it to be non-null, and it is reset to null at that element's
        // end tag.
        PageOrientation pageOrientation = null;

        int eventType = parser.getEventType();
        boolean replaceableByCustomizedAds = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equals("guid")) {
                        String guid = parseText(parser);
                        page.setGuid(guid);

                    } else if (name.equals("analytics_id")) {
                        page.setAnalyticsID(parseText(parser));

                    } else if (name.equals("page")) {
                        // These attributes belong to the page element itself, which is the first
                        // START_TAG the loop sees, so they are read before any child element.
                        replaceableByCustomizedAds = getBooleanAttribute(parser, "replaceable_by_customized_ads");
                        boolean noAdsAfter = getBooleanAttribute(parser, "no_ads_after");

                        page.setNoAdsAfter(noAdsAfter);
                    } else if(name.equals("verticalpage")) {
                        // The orientation is attached to the page at its start tag, so the file
                        // paths parsed later from the child elements land on the object the page
                        // already holds.
                        Issue.Orientation orientation = Issue.Orientation.PORTRAIT;
                        pageOrientation = getPageOrientation(parser, orientation);

                        page.setPortraitPageOrientation(pageOrientation);

                    } else if(name.equals("horizontalpage")) {
                        Issue.Orientation orientation = Issue.Orientation.LANDSCAPE;
                        pageOrientation = getPageOrientation(parser, orientation);

                        page.setLandscapePageOrientation(pageOrientation);

                    } else if(name.equals("ppreview")) {
                        // ppreview, content_data, mdf, bitmap_store and text_store are only valid
                        // inside verticalpage or horizontalpage; outside one the whole parse
                        // fails.
                        checkCurrentPageOrientationAtElement(pageOrientation, name);

                        String filePathString = parseText(parser);
                        String filePath = parseFilePath(filePathString);

                        // currentPageFileReference creates the reference on first use, so these
                        // elements may come in any order and all of them fill the same
                        // PageFileReference.
                        currentPageFileReference(pageOrientation).setFilePath(filePath);

                    } else  if (name.equals("content_data")) {
                        checkCurrentPageOrientationAtElement(pageOrientation, name);

                        String filePathString = parseText(parser);
                        String contentDataPath = parseFilePath(filePathString);

                        currentPageFileReference(pageOrientation).setContentDataPath(contentDataPath);

                    } else if (name.equals("objects_positioned")) {
                        if (null == pageOrientation) {
                            throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                        }

                        // The ad map is passed through so richie_ad elements inside positioned
                        // objects can register ads for the whole issue.
                        parseObjectsPositioned(parser, pageOrientation, adInfoHashMap);

                    } else if (name.equals("mdf")) {
                        checkCurrentPageOrientationAtElement(pageOrientation, name);

                        String mdfPathString = parseText(parser);
                        String mdfPath = parseFilePath(mdfPathString);
                        currentPageFileReference(pageOrientation).setMdfPath(mdfPath);

                    } else if (name.equals("bitmap_store")) {
                        checkCurrentPageOrientationAtElement(pageOrientation, name);

                        String bitmapStorePathString = parseText(parser);
                        String bitmapStorePath = parseFilePath(bitmapStorePathString);
                        currentPageFileReference(pageOrientation).setBitmapStorePath(bitmapStorePath);

                    } else if (name.equals("text_store")) {
                        checkCurrentPageOrientationAtElement(pageOrientation, name);

                        String textStorePathString = parseText(parser);
                        String textStorePath = parseFilePath(textStorePathString);
                        currentPageFileReference(pageOrientation).setTextStorePath(textStorePath);
                    }

                    break;
                }

                case XmlPullParser.END_TAG: {
                    String name = parser.getName();

                    // The reference type is settled only when the orientation closes, because it
                    // depends on which of the child paths were seen.
                    if (name.equals("verticalpage") || name.equals("horizontalpage")) {
                        PageFileReference pageFileReference = currentPageFileReference(pageOrientation);
                        String filePath = pageFileReference.getFilePath();

                        // Without a preview file path, an mdf path marks the page as VP9, and
                        // otherwise its type is UNKNOWN. With a path, the type comes from its
                        // extension, so "pages/a.pdf" is looked up as "pdf".
                        if (null == filePath) {
                            if (null != pageFileReference.getMdfPath()) {
                                pageFileReference.setType(PageFileReference.PageFileReferenceType.VP9);

                            } else {
                                pageFileReference.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
                            }

                        } else {
                            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                            PageFileReference.PageFileReferenceType type = PageFileReference.typeFromFileExtension(extension);

                            pageFileReference.setType(type);
                        }

                        // Closing the orientation means any later path element outside an
                        // orientation is rejected by checkCurrentPageOrientationAtElement.
                        pageOrientation = null;

                    } else if (name.equals("page")) {
                        // By this point every orientation element inside the page must have closed
                        // and reset the tracker.
                        Assertions.assertTrue(null == pageOrientation);

                        if(replaceableByCustomizedAds && customizedAds) {
                            // If this page can be replaced and we utilize customized ads when reading
                            // this page - don't add this page into the page list of the article
                            page = null;

                        }

                        return page;
                    }

                    break;

                }

            }

            eventType = parser.next();
        }

        // This is reached only if the document ends inside a page element.
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Expects a non-null orientation; callers check this first. The reference is created lazily
     * and stored on the orientation, so repeated calls return the same object.
     */
    private PageFileReference currentPageFileReference(PageOrientation pageOrientation) {
        PageFileReference currentPageFileReference;

        if (pageOrientation.getPageFileReference() == null) {
            currentPageFileReference = new PageFileReference();
            pageOrientation.setPageFileReference(currentPageFileReference);

        } else {
            currentPageFileReference = pageOrientation.getPageFileReference();
        }

        return currentPageFileReference;
    }

    private void checkCurrentPageOrientationAtElement(PageOrientation pageOrientation, String name) throws XMLParsingException {
        if (null == pageOrientation) {
            throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
        }
    }

    /**
     * Builds a fresh orientation from the width and height attributes of verticalpage or
     * horizontalpage. The displayed size is required, but the original size may be missing, in
     * which case it is stored as null.
     */
    private PageOrientation getPageOrientation(XmlPullParser parser, Issue.Orientation orientation) throws XMLParsingException {
        PageOrientation pageOrientation;
        pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);

        // A missing width or height gives null here and fails the parse. Values out of range or
        // not numeric throw from getSizeAttributes.
        Size pageSize = getSizeAttributes(parser, "width", "height");
        if(null == pageSize) {
            throw new XMLParsingException("Page size cannot be null");
        }

        pageOrientation.setPageSize(pageSize);

        Size originalPageSize = getSizeAttributes(parser, "original_width", "original_height");
        pageOrientation.setOriginalPageSize(originalPageSize);
        return pageOrientation;
    }

    /**
     * Returns null unless both attributes are present. Each value must be an integer from 1 to
     * 9999, so width="768" height="1024" gives Size(768, 1024), while "0" or "10000" throws
     * "Invalid size". A non-numeric value throws NumberFormatException.
     */
    private Size getSizeAttributes(XmlPullParser parser, String widthAttribute, String heightAttribute) throws XMLParsingException {
        Size size = null;
        String widthString = parser.getAttributeValue(null, widthAttribute);
        String heightString = parser.getAttributeValue(null, heightAttribute);
        if (null != widthString && null != heightString) {
            int width = Integer.parseInt(widthString);
            int height = Integer.parseInt(heightString);
            if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
                throw new XMLParsingException("Invalid size");
            }
            size = new Size(width, height);
        }
        return size;
    }

    /**
     * Must start on the objects_positioned start tag and returns on its end tag. Each object child
     * is handed to parseObject, which consumes it up to its own end tag; other children are
     * ignored.
     */
    private void parseObjectsPositioned(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfoHashMap)
            throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "objects_positioned");
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equals("object")) {
                        parseObject(parser, pageOrientation, adInfoHashMap);
                    }

                    break;
                }

                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (name.equals("objects_positioned")) {
                        return;
                    }

                    break;
                }
            }

            eventType = parser.next();
        }

        throw new XMLParsingException("Unexpected page parsing end reached");
    }
    
    /**
     * Collects an object's type, root path and intrinsic size until its end tag. Only objects
     * whose type is "htmloverlay" become an HtmlOverlay on the orientation, and any other type is
     * dropped after its richie_ad, if present, has been registered.
     */
    private void parseObject(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfoHashMap)
            throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "object");
        int eventType = parser.getEventType();
        String filePath = null;
        Size intrinsicSize = null;

        // The type may come after root or intrinsic_size, so the overlay is only built at the end
        // tag, once every child is known.
        boolean isHtmlOverlay = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equals("type")) {
                        String type = parseText(parser);
                        if ("htmloverlay".equals(type)) {
                            isHtmlOverlay = true;
                        }

                    } else if (name.equals("root")) {
                        filePath = parseFilePath(parseText(parser));

                    } else if (name.equals("intrinsic_size")) {
                        // Both attributes are required here. A missing or non-numeric value makes
                        // Integer.parseInt throw, and the 1 to 9999 range matches
                        // getSizeAttributes.
                        String widthString = parser.getAttributeValue(null, "width");
                        String heightString = parser.getAttributeValue(null, "height");
                        int width = Integer.parseInt(widthString);
                        int height = Integer.parseInt(heightString);

                        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
                            throw new XMLParsingException("Invalid size");
                        }
                        intrinsicSize = new Size(width, height);
                    } else if (name.equals("richie_ad")) {
                        // The size and url are converted before the validation check below, so a
                        // missing or non-numeric size, or a missing or malformed url, throws from
                        // those conversions rather than from the check.
                        String adID = parser.getAttributeValue(null, "tag");
                        String targeturl = parser.getAttributeValue(null, "url");
                        String sizeString = parser.getAttributeValue(null, "size");
                        long size = Long.parseLong(sizeString);
                        URL url = new URL(targeturl);

                        if (adID == null || adID.length() == 0 || size <= 0) {
                            throw new XMLParsingException("Invalid '" + name + "' element, adID = '" + adID + "', url='" + targeturl + "', size='" + sizeString + "'");
                        }

                        AdInfo adInfo = new AdInfo();
                        adInfo.setIdentifier(adID);
                        adInfo.setPackageURL(url);
                        adInfo.setByteSize(size);

                        // The map is keyed by the tag, so a later ad with the same tag replaces
                        // the earlier AdInfo. The page records only the ad ID, through its
                        // orientation's page.
                        adInfoHashMap.put(adID, adInfo);

                        pageOrientation.getPage().setAdID(adID);
                    }

                    break;
                }

                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (name.equals("object")) {
                        if (isHtmlOverlay) {
                            HtmlOverlay htmlOverlay = new HtmlOverlay();

                            htmlOverlay.setFilePath(filePath);
                            htmlOverlay.setIntrinsicSize(intrinsicSize);

                            // The overlay list is created on first use and stored back, so several
                            // htmloverlay objects on one orientation end up in a single list in
                            // document order.
                            ArrayList<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
                            if (null == htmlOverlays)
                            {
                                htmlOverlays = new ArrayList<>();

                            }

                            htmlOverlays.add(htmlOverlay);
                            pageOrientation.setHtmlOverlays(htmlOverlays);
                        }
                        return;
                    }

                    break;
                }
            }

            eventType = parser.next();
        }

        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Must start on the items start tag and returns the articles in document order at its end tag.
     * Item is the article currently open. A nested item, an article field outside an item, or an
     * items end tag with an item still open throws XMLParsingException.
     */
    private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> adInfoHashMap, boolean customizedAds)
            throws XmlPullParserException, IOException, XMLParsingException {
        Article item = null;
        parser.require(XmlPullParser.START_TAG, null, "items");
        int eventType = parser.getEventType();

        ArrayList<Article> articleList = new ArrayList<>();

        ArrayList<Page> pages = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equals("item")) {
                        if (null != item) {
                            throw new XMLParsingException("Current article is not null when starting a new one");
                        }

                        item = new Article();
                        // Articles appear in the table of contents unless an intent element says
                        // otherwise. Each article gets its own page list, which is attached at its
                        // end tag.
                        item.setShowInToc(true);
                        pages = new ArrayList<>();

                        break;
                    }

                    if (name.equals("id")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String idString = parseText(parser);
                        item.setID(idString);

                    } else if (name.equals("id")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String guid = parseText(parser);
                        item.setID(guid);

                    } else if (name.equals("guid")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String guid = parseText(parser);
                        item.setGuid(guid);

                    } else if (name.equals("category")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String kicker = parseText(parser);
                        item.setKicker(kicker);

                    } else if (name.equals("title")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String title = parseText(parser);
                        item.setTitle(title);

                    } else if (name.equals("description")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String description = parseText(parser);
                        item.setShortDescription(description);

                    } else if (name.equals("author")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String author = parseText(parser);
                        item.setAuthor(author);

                    } else if (name.equals("intent")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String intent = parseText(parser);
                        // Only the exact value "not_shown_in_toc" hides the article. An empty
                        // intent element gives "" from parseText and keeps it shown.
                        item.setShowInToc(intent == null || ! intent.equals("not_shown_in_toc"));

                    } else if (name.equals("spread_layout")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String spreadLayout = parseText(parser);

                        // "right" puts the article's first page on the right of a spread. Every
                        // other value, including an empty one, resets the layout to DEFAULT.
                        if (spreadLayout != null && spreadLayout.equals("right")) {
                            item.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);

                        } else {
                            item.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                        }

                    } else if (name.equals("author")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String author = parseText(parser);
                        item.setAuthor(author);

                    } else if (name.equals("page")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // parsePage consumes the page up to its end tag, so the page's own guid
                        // and orientation children never reach the branches above.
                        Page page = parsePage(parser, adInfoHashMap, customizedAds);
                        if (null != page) { // page can be null if customizedAds are true
                            page.setArticle(item);
                            pages.add(page);
                        }
                    }

                    break;
                }

                case XmlPullParser.END_TAG: {
                    String name = parser.getName();

                    // The article is committed only at its end tag, so an article cut off by the
                    // end of the document is never added.
                    if (name.equals("item")) {
                        if (null == item) {
                            throw new XMLParsingException("No article in '" + name + "' element end.");
                        }

                        item.setPages(pages);
                        articleList.add(item);

                        item = null;
                        pages = null;

                    } else if (name.equals("items")) {
                        if (null != item) {
                            throw new XMLParsingException("Article not null in '" + name + "' element end.");
                        }

                        return articleList;
                    }

                    break;
                }
            }

            eventType = parser.next();
        }

        throw new XMLParsingException("Unexpected articles parsing end reached");
    }

    /**
     * Returns the element's text and leaves the parser on the next tag, normally the element's end
     * tag, so the callers' loops continue past it. For an element with no text, such as an empty
     * title, it returns "" and the parser is already on the end tag.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * The pattern expects year-month-day, a 24-hour time with seconds, then a numeric zone offset
     * such as +0200. Locale.US keeps parsing the same on any device locale. SimpleDateFormat keeps
     * mutable state, and this field is shared by all parseDate calls on this instance.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * Null or empty input gives null without logging. Unparseable input logs a warning and also
     * gives null, so a bad published_date does not fail the issue.
     */
    private Date parseDate(String string) {
        Date date = null;

        if (string != null && string.length() != 0) {
            try {
                date = mDateFormat.parse(string);
            } catch (ParseException e) {
                Log.warn("Coulnd't parse date '" + string + "'.");
            }
        }

        return date;
    }

    /**
     * Accepts "true" in any letter case or any integer above zero. "TRUE" and "3" give true, while
     * "false", "0", "-1" and text such as "yes" give false, because the NumberFormatException is
     * swallowed.
     */
    private boolean parseBoolean(String string) {
        boolean result = false;

        if (null != string)
        try {
            if (Boolean.parseBoolean(string)) {
                return true;
            } else if (Integer.parseInt(string) > 0) {
                return true;
            }

        } catch (Exception ignored) { }

        return result;
    }

    /**
     * Must start on the issue start tag and reads until the end of the document, not just to the
     * closing issue tag. It returns null early if the root attributes fail validation. A child
     * element that needs an issue throws if no issue has been created.
     */
    private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException {
        Issue issue = null;
        parser.require(XmlPullParser.START_TAG, ns, "issue");
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equals("issue")) {

                        String gridColumnsString = parser.getAttributeValue(null, "gridportraitcolumns");
                        // grid_padding, maximum_zoom_factor, metadata_version, package_version and
                        // gridportraitcolumns are converted right away. A missing or non-numeric
                        // value throws here, before the validation below, and parsePrivate turns
                        // that into a null result.
                        int gridCellSpacing = Integer.parseInt(parser.getAttributeValue(null, "grid_padding"));
                        String zoomingEnabledString = parser.getAttributeValue(null, "zoom_enabled");
                        String usesSpreadsString = parser.getAttributeValue(null, "use_spreads");

                        float maximumZoomFactor = Float.parseFloat(parser.getAttributeValue(null, "maximum_zoom_factor"));

                        String dateString = parser.getAttributeValue(null, "published_date");
                        String variantName = parser.getAttributeValue(null, "display_type");
                        String productName = parser.getAttributeValue(null, "product_name");
                        int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                        int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                        String guid = parser.getAttributeValue(null, "guid");
                        String richieAdSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");

                        int gridPortraitColumns = Integer.parseInt(gridColumnsString);

                        // guid and use_spreads must be present, the portrait grid must have 1 to
                        // 10 columns, both versions must be at least
                        // Issue.METADATA_VERSION_MINIMUM, and the zoom factor must lie between 1.0
                        // and 10.0. For example, gridportraitcolumns="11" fails, the attributes
                        // are logged, and the whole parse gives null.
                        if ((null == guid) || (null == gridColumnsString) || gridPortraitColumns <= 0 || gridPortraitColumns > 10 ||
                                (null == usesSpreadsString) || (metadataVersion < Issue.METADATA_VERSION_MINIMUM) ||
                                (packageVersion < Issue.METADATA_VERSION_MINIMUM) || (maximumZoomFactor < 1.0f) || (maximumZoomFactor > 10.0f)) {

                            Log.warn("Invalid issue element attributes:");
                            for (int i = 0; i < parser.getAttributeCount(); ++i) {
                                Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
                            }

                            return null;
                        }

                        // An absent or unparseable date becomes null rather than failing.
                        // zoom_enabled may be absent and then counts as false.
                        Date publishDate = parseDate(dateString);
                        boolean usesSpreads = parseBoolean(usesSpreadsString);
                        boolean zoomingEnabled = parseBoolean(zoomingEnabledString);

                        issue = new Issue();

                        issue.setGUID(guid);
                        issue.setMetadataVersion(metadataVersion);
                        issue.setPackageVersion(packageVersion);
                        issue.setVariantName(variantName);
                        issue.setProductName(productName);
                        issue.setPublishDate(publishDate);
                        issue.setGridPortraitColumns(gridPortraitColumns);
                        issue.setGridCellSpacing(gridCellSpacing);
                        issue.setSupportsZooming(zoomingEnabled);
                        issue.setMaximumZoomFactor(maximumZoomFactor);
                        issue.setUsesSpreadLayout(usesSpreads);
                        issue.setAdSlotName(richieAdSlotName);

                    } else if (name.equals("prerenderportraitsize_unzoomed")) {
                        if (null == issue) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        issue.setSupportsPortrait(true);

                    } else if (name.equals("prerenderlandscapesize_unzoomed")) {
                        if (null == issue) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        issue.setSupportsLandscape(true);

                    } else if (name.equals("issuedescription")) {
                        if (null == issue) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        String title = parseText(parser);
                        issue.setTitle(title);

                    } else if (name.equals("longdescription")) {
                        if (null == issue) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        String longDescription = parseText(parser);
                        issue.setLongDescription(longDescription);

                    } else if (name.equals("items")) {
                        if (null == issue) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        HashMap<String, AdInfo> adInfoHashMap = new HashMap<>();
                        // Customized ads are used whenever the issue element named an ad slot. In
                        // that case parsePage drops pages marked replaceable_by_customized_ads,
                        // and the ads found in this items element become the issue's ad map.
                        ArrayList<Article> articleList = parseArticles(parser, adInfoHashMap, issue.getAdSlotName() != null);

                        for (Article article : articleList) {
                            article.setIssue(issue);
                        }

                        issue.setArticles(articleList);
                        issue.setAdInfos(adInfoHashMap);

                    } else if (name.equals("common_bitmap_store")) {
                        String commonBitmapStorePathString = parseText(parser);
                        String commonBitmapStorePath = parseFilePath(commonBitmapStorePathString);

                        issue.setCommonBitmapStorePath(commonBitmapStorePath);
                    }

                    break;
                }

                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (name.equals("issue")) {

                    }

                    break;
                }
            }

            eventType = parser.next();
        }

        // This post-processing runs only for spread layouts, after the whole document has been
        // read, so every page and spread is known.
        if((null != issue) && issue.usesSpreadLayout()) {
            for (Page page : issue.getPages()) {
                String adID = page.getAdID();
                if (null != adID) {
                    // An ad page without a landscape orientation gets one sized to the issue's
                    // landscape screen size, with an empty file reference. An existing portrait
                    // orientation is resized to the portrait screen size. These changes come
                    // before the spread loop, so ad pages count as landscape-capable there.
                    if(!page.hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE)) {
                        PageOrientation pageOrientationLandscape = new PageOrientation();

                        pageOrientationLandscape.setOrientation(Issue.Orientation.LANDSCAPE);
                        pageOrientationLandscape.setPageSize(issue.getScreenLandscapeSize());
                        pageOrientationLandscape.setPageFileReference(new PageFileReference());

                        page.setLandscapePageOrientation(pageOrientationLandscape);
                    }

                    if(page.hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT)) {
                        PageOrientation pageOrientationPortrait = page.getPortraitPageOrientation();
                        pageOrientationPortrait.setPageSize(issue.getScreenPortraitSize());
                    }
                }
            }

            for (Spread spread : issue.getSpreads()) {
                // if not all pages in a spread support both portrait & landscape,
                // force the spread into the orientation they all support

                boolean supportsPortrait = true;
                boolean supportsLandscape = true;

                // Once a flag turns false it stays false, so each flag ends true only if every
                // page in the spread has that orientation.
                for(Page page : spread.getPages()) {
                    if(supportsPortrait) {
                        supportsPortrait = page.hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT);
                    }

                    if(supportsLandscape) {
                        supportsLandscape = page.hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE);
                    }
                }

                // At least one orientation must be shared by all pages of the spread.
                Assertions.assertTrue(supportsPortrait || supportsLandscape);

                // For example, with two pages in a spread where one page has only a portrait
                // orientation, supportsLandscape ends false and the spread is forced to PORTRAIT.
                // Spreads whose pages all support both orientations are left unforced.
                if (!supportsPortrait || !supportsLandscape) {
                    spread.setForcedPageOrientation(supportsPortrait ? Issue.Orientation.PORTRAIT : Issue.Orientation.LANDSCAPE);
                }
            }
        }

        return issue;
    }
}
