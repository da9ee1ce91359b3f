/*
 * Presents one page of an issue to views, either wrapping a Page taken from the issue or standing
 * for a slot ad page it builds itself. Each instance knows its SpreadViewModel and IssueViewModel
 * and keeps its own index in the issue. IssueViewModel raises that index when ads are inserted in
 * front of the page, without changing the Page's own index. Most accessors forward to the Page; ad
 * checks and the ad flight also consult the SlotAdInfo, which is present only for slot ad pages.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;

public class PageViewModel {
    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    /**
     * Null for pages from the issue; set only by the slot ad constructor.
     */
    private final SlotAdInfo mSlotAdInfo;

    /**
     * Starts as the Page's index and can move ahead of it through incrementIndexInIssue.
     */
    private int mIndexInIssue;

    PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        mIndexInIssue = page.getIndexInIssue();
        mSlotAdInfo = null;
    }

    PageViewModel(SlotAdInfo slotAdInfo, int pageIndex, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        // A slot ad page gets a fresh Page linked to the issue and marked as a slot ad. Its index
        // is set to the position where the ad is inserted.
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(pageIndex);
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        createSlotAdPageOrientations(mPage); // dummy orientations for the slot ad page

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = pageIndex;
    }

    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Issue.Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Issue.Orientation.LANDSCAPE, page));
    }

    private PageOrientation createPageOrientation(Issue.Orientation orientation, Page page) {
        // Both orientations get a 1×1 page size and a list with one 1×1 thumbnail, so size and
        // thumbnail lookups on the ad page find values.
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        pageOrientation.setPageSize(new Size(1.0F, 1.0F));

        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0F, 1.0F));
        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        thumbnails.add(thumbnail);
        pageOrientation.setThumbnails(thumbnails);
        return pageOrientation;
    }

    public Page getPage() {
        return mPage;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }
    /**
     * Returns a 1-based position that counts the non-ad issue pages before this one, plus one for
     * this page. Example: indexes 0, 1 (ad), 2 with the Page's own index 2 give 2. If no page matches, it
     * returns the count of all non-ad pages.
     */
    public int getIndexForExternalUse() {
        // Compares against the Page's own index, not mIndexInIssue, so ads inserted by
        // IssueViewModel do not shift the result.
        int pageCount = 0;
        boolean adPage;
        for (Page page : mPage.getIssue().getPages()) {
            adPage = page.isAdPage();
            if (page.getIndexInIssue() == mPage.getIndexInIssue()){
                pageCount ++;
                break;
            }
            if (!adPage){
                pageCount++;
            }
        }
        return pageCount;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    public PageOrientation getPageOrientation(Issue.Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    public boolean isAdPage() {
        // True for ad pages of the issue and for every slot ad page.
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public SlotAdFlight getSlotAdFlight() {
        // Null for pages that are not slot ads.
        return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null;
    }

    public Size thumbnailSizeForSpreadOrientation(Issue.Orientation spreadOrientation) {
        return mPage.thumbnailSizeForSpreadOrientation(spreadOrientation);
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Issue.Orientation orientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation);
    }

    public Size maximumZoomedViewSizeForOrientation(Issue.Orientation orientation) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation);
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        // Null when the page has no article; getKicker behaves the same way.
        return article == null ? null : article.getTitle();
    }

    public String getKicker() {
        Article article = mPage.getArticle();
        return article == null ? null : article.getKicker();
    }

    /**
     * Moves only this view model's index; the wrapped Page keeps its own.
     */
    void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
