/*
 * Wraps an Issue for display, pairing each of its spreads with a SpreadViewModel. It also keeps a
 * flat, issue-ordered list of the PageViewModels those spreads create. The constructor must build
 * the spreads first, because the page list is filled by looking each issue page up among them.
 * After construction, addSlotInfos can insert one-page slot ad spreads and shift the stored
 * indexes of everything after them, so page and spread positions here count those ads too. Most
 * other methods pass straight through to the Issue.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {
    private final Issue mIssue;
    /**
     * Both lists are changed in place by addSlotInfos, so their positions include inserted ad
     * spreads and pages.
     */
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // Must be assigned before mPages, because createPageViewModels reads mSpreads. Each spread
        // receives this model while it is still being constructed.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        mPages = createPageViewModels(issue.getPages());
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads, IssueViewModel issueViewModel) {
        List<SpreadViewModel> spreadViewModels = new ArrayList<>();
        for (Spread spread : spreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }
        return spreadViewModels;
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            // Finds the view model a spread already created for this exact Page object, so each
            // page keeps the single instance its spread holds.
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) break;
            }
            // A page that belongs to no spread stops construction with an exception.
            if (pageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }
            pageViewModels.add(pageViewModel);
        }
        return pageViewModels;
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }

    public String getID() {
        return mIssue.getID();
    }

    public PageViewModel getPage(int pageIndex) {
        return mPages.get(pageIndex);
    }

    public int pageCount() {
        return mPages.size();
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    public SpreadViewModel[] getSpreads() {
        // Returns a new array, so changes to it do not affect mSpreads.
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public SpreadViewModel getSpread(int spreadIndex) {
        return mSpreads.get(spreadIndex);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public int getGridPortraitColumns() {
        return mIssue.getGridPortraitColumns();
    }

    public int getGridCellSpacing() {
        return mIssue.getGridCellSpacing();
    }

    public Size sizeOfGridThumbnailInOrientation(Issue.Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    public List<Article> getArticlesForToc() {
        ArrayList<Article> tocList = mIssue.getArticlesForToc();
        // Never returns null; a missing table of contents becomes an empty list.
        return tocList != null ? tocList : new ArrayList<Article>();
    }

    public void addSlotInfos(List<SlotAdInfo> slotAdInfos) {
        // Counts the ads already inserted. Adding it to getSpreadIndex() turns a position in the
        // original spread list into the current one, as long as the infos come in ascending spread
        // order. Example: infos for spreads 2 and 5 insert at 2 and then at 6, which is in front
        // of the original spread 5.
        int adIndex = 0;
        for (SlotAdInfo slotAdInfo : slotAdInfos) {
            int spreadIndex = slotAdInfo.getSpreadIndex() + adIndex;
            // The ad takes the page index of the spread it is placed before. An out-of-range
            // spread index throws IndexOutOfBoundsException here.
            int pageIndex = mSpreads.get(spreadIndex).getFirstPage().getIndexInIssue();
            SpreadViewModel slotAdSpread = new SpreadViewModel(slotAdInfo, spreadIndex, pageIndex, this);
            // Only the ad's single page goes into mPages, at that index, pushing later pages back
            // by one.
            mPages.add(pageIndex, slotAdSpread.getLeftPage());

            mSpreads.add(spreadIndex, slotAdSpread);
            // Spreads after the new one, and every page in them, move up one place. The new spread
            // already has its index, so the loop starts past it.
            for (int i = spreadIndex + 1; i < mSpreads.size(); i++) {
                SpreadViewModel spread = mSpreads.get(i);
                spread.incrementIndexInIssue();
                for (PageViewModel pvm : spread.getPages()) {
                    pvm.incrementIndexInIssue();
                }
            }
            adIndex++;
        }
    }

    public void invalidateSlotAdFlights() {
        // Only slot ad spreads hold a flight to invalidate.
        for (SpreadViewModel spread : mSpreads) {
            if (spread.isSlotAdSpread()) {
                spread.invalidateSlotAdFlight();
            }
        }
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }

    public Issue getIssue() {
        return mIssue;
    }
}
