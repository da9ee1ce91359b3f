/*
 * Parses the sample issue's metadata XML, sometimes edited by plain string replacement, into an
 * Issue and checks its pages, spreads, table of contents, ads and overlays. It then writes the
 * issue as JSON to a temporary file and loads it back with Issue.loadIssue. Before each test,
 * setUp configures Issue with a display environment and reads the XML afresh, since parsing and
 * the sizes it derives use that configuration. Edits that remove a required attribute or every
 * orientation show which inputs give no issue and which make loading fail.
 */
package fi.selbenix.maggio.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The issue model as the reader builds it: the metadata XML of the sample issue parsed into an
 * Issue, kept as issue JSON and loaded back for reading.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A relative path, so it resolves against the working directory, which must be the project
     * folder.
     */
    private static final File SAMPLE = new File("stubs/data/issues/sample-issue-0001");

    /** A full-screen ad page after the sample's last article, hidden from the table of contents. */
    private static final String AD_ITEM =
            "<item><id>4</id><guid>art-ad</guid><title>Ad</title><intent>not_shown_in_toc</intent>"
            + "<page><guid>sample-1-ad</guid><verticalpage width=\"600\" height=\"800\"><objects_positioned><object>"
            + "<richie_ad tag=\"sample-ad\" url=\"http://ads.invalid/sample-ad.zip\" size=\"1234\"/>"
            + "</object></objects_positioned></verticalpage></page></item></items>";

    private String sampleXml;

    @Before public void setUp() throws Exception {
        // As Maggio.configureInstance does, with a 1080x1920 screen
        Issue.configure(new DisplayEnvironment(1080, 1800, 1920, 960, 256L << 20, 420f));
        sampleXml = new String(Files.readAllBytes(new File(SAMPLE, "metadata.xml").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns whatever the parser gives, which the tests below show is null when a required
     * attribute is missing or out of range.
     */
    private static Issue parse(String xml) throws XMLParsingException {
        return new IssueXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private Issue reload(Issue issue) throws Exception {
        File json = tmp.newFile();
        // Writes exactly what jsonRepresentation gives, so the reload also checks that this output
        // parses back.
        Files.write(json.toPath(), issue.jsonRepresentation().toString().getBytes(StandardCharsets.UTF_8));
        return Issue.loadIssue(json);
    }

    @Test public void sampleIssueParsesIntoPagesSpreadsAndTocAndReloadsFromJson() throws Exception {
        // Replacing the closing tag appends the ad item as the last item, so the issue has six
        // pages.
        Issue issue = parse(sampleXml.replace("</items>", AD_ITEM));
        assertNotNull(issue);
        // The id must survive the JSON round trip, and the overlay URL checked below is resolved
        // against this base path.
        issue.setID("42");
        issue.setIssueBasePath(SAMPLE);

        assertEquals("sample-issue-0001", issue.getGUID());
        assertEquals("Sample Magazine", issue.getProductName());
        assertTrue(issue.usesSpreadLayout() && issue.supportsPortrait() && issue.supportsLandscape());

        ArrayList<Page> pages = issue.getPages();
        assertEquals(6, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            assertEquals(i, pages.get(i).getIndexInIssue());
            assertSame(issue, pages.get(i).getIssue());
        }
        PageFileReference cover = pages.get(0).getPortraitPageOrientation().getPageFileReference();
        assertEquals("pages/page-1.jpg", cover.getFilePath());
        assertEquals(PageFileReference.PageFileReferenceType.JPEG, cover.getType());

        // The cover alone, 2|3, the "right" article's first page on the right, 5 alone and portrait
        // only, the ad alone
        ArrayList<Spread> spreads = issue.getSpreads();
        assertEquals(5, spreads.size());
        assertNull(spreads.get(0).getLeftPage());
        assertSame(pages.get(0), spreads.get(0).getRightPage());
        assertSame(pages.get(1), spreads.get(1).getLeftPage());
        assertSame(pages.get(2), spreads.get(1).getRightPage());
        assertNull(spreads.get(2).getLeftPage());
        assertSame(pages.get(3), spreads.get(2).getRightPage());
        // Page 5 is portrait only, so its spread is forced to portrait and holds it alone;
        // getFirstPage avoids asserting which side it sits on.
        assertSame(pages.get(4), spreads.get(3).getFirstPage());
        assertEquals(Issue.Orientation.PORTRAIT, spreads.get(3).getForcedPageOrientation());
        assertFalse(spreads.get(1).hasForcedPageOrientation());
        assertEquals(1, spreads.get(4).getPageCount());

        // The ad page: its ad info, and a landscape orientation of screen size made for it
        Page ad = pages.get(5);
        assertEquals("sample-ad", ad.getAdID());
        assertEquals(Collections.singletonList("sample-ad"), issue.getAdIdentifiers());
        assertEquals(1234L, issue.getAdInfos().get("sample-ad").getByteSize());
        // 1920 matches the long side of the configured screen, which is the landscape width the ad
        // page is given.
        assertEquals(1920f, ad.getLandscapePageOrientation().getPageSize().width, 0f);

        // The overlay of page 2
        HtmlOverlay overlay = pages.get(1).getPortraitPageOrientation().getHtmlOverlays().get(0);
        assertEquals(200f, overlay.getIntrinsicSize().height, 0f);
        // Overlay URLs are absolute file URLs made from the issue's base path and the overlay's
        // folder.
        assertEquals("file://" + new File(SAMPLE, "overlays/page-2/index.html").getAbsolutePath(), overlay.getIndexHtmlPathUrl(pages.get(1)));

        // Table of contents: the three visible articles, 0-based index for paging, 1-based shown
        ArrayList<Article> toc = issue.getArticlesForToc();
        assertEquals(3, toc.size());
        assertEquals("Long read", toc.get(2).getTitle());
        // "Long read" starts at page index 3, the fourth page, so the number shown to readers is
        // 4.
        assertEquals(3, toc.get(2).getIndexOfFirstPage());
        assertEquals(4, toc.get(2).getIndexOfFirstPageForDisplay());

        // Every page orientation gets thumbnail sizes in whole pixels
        for (Spread spread : spreads) {
            for (Page page : spread.getPages()) {
                for (PageOrientation orientation : page.getPageOrientations()) {
                    for (Size size : spread.allImageSizes(page, orientation.getOrientation())) {
                        // An int cast equal to the value means the size has no fraction: 540.0
                        // passes, 540.5 fails.
                        assertTrue(size.width > 0 && size.width == (int) size.width && size.height == (int) size.height);
                    }
                }
            }
        }

        // Kept as JSON and loaded back: the same issue, ready for the view model
        Issue loaded = reload(issue);
        // Equal JSON strings show that nothing is lost or added; the checks after it show the
        // links between issue, spreads, pages and articles are rebuilt as objects as well.
        assertEquals(issue.jsonRepresentation().toString(), loaded.jsonRepresentation().toString());
        assertEquals("42", loaded.getID());
        assertEquals(issue.getPublishDate(), loaded.getPublishDate());
        assertNull(loaded.getSpreads().get(2).getLeftPage());
        assertSame(loaded.getPages().get(3), loaded.getSpreads().get(2).getRightPage());
        assertSame(loaded, loaded.getPages().get(3).getSpread().getIssue());
        assertEquals("Long read", loaded.getPages().get(4).getArticle().getTitle());
        assertEquals(3, loaded.getArticlesForToc().get(2).getIndexOfFirstPage());
        assertNotNull(loaded.getPages().get(1).getPortraitPageOrientation().getHtmlOverlays());
        // The view model counts match the issue: six pages in five spreads.
        IssueViewModel viewModel = new IssueViewModel(loaded);
        assertEquals(6, viewModel.pageCount());
        assertEquals(5, viewModel.spreadCount());
    }

    @Test public void missingRequiredIssueAttributeGivesNoIssue() throws Exception {
        // Without use_spreads, or with 11 portrait grid columns in place of 3, parse returns null
        // instead of throwing.
        assertNull(parse(sampleXml.replace("use_spreads=\"true\"", "")));
        assertNull(parse(sampleXml.replace("gridportraitcolumns=\"3\"", "gridportraitcolumns=\"11\"")));
    }

    @Test public void replaceablePagesGoWhenTheIssueNamesAnAdSlot() throws Exception {
        // Marking page 3 replaceable changes nothing by itself: all five sample pages remain,
        // because the issue names no ad slot.
        String replaceable = sampleXml.replace("no_ads_after=\"1\"><guid>sample-1-page-3", "no_ads_after=\"1\" replaceable_by_customized_ads=\"1\"><guid>sample-1-page-3");
        assertEquals(5, parse(replaceable).getPages().size());

        Issue issue = parse(replaceable.replace("product_name=", "richie_ad_slot_name=\"page\" product_name="));
        assertEquals("page", issue.getAdSlotName());
        // Once the slot "page" is named, page 3 is dropped, which leaves four pages and moves page
        // 4 up to index 2.
        assertEquals(4, issue.getPages().size());
        assertEquals("sample-1-page-4", issue.getPages().get(2).getGuid());
        // The "right" article's first page now falls on the right beside page 2
        assertSame(issue.getPages().get(2), issue.getSpreads().get(1).getRightPage());
        // Three spreads remain: the cover, page 2 beside the "right" article's first page, and
        // page 5.
        assertEquals(3, issue.getSpreads().size());
    }

    @Test public void issueWithoutAnyOrientationIsRefused() throws Exception {
        // Without both unzoomed prerender sizes the issue still parses, but loading its JSON
        // throws JSONParsingException.
        Issue issue = parse(sampleXml.replace("<prerenderportraitsize_unzoomed/>", "").replace("<prerenderlandscapesize_unzoomed/>", ""));
        try {
            reload(issue);
            fail("loaded an issue that supports no orientation");
        } catch (JSONParsingException expected) {
        }
    }
}
