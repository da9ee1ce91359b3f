/*
 * Presents one spread of an issue to views. It owns the PageViewModels for its pages and finds
 * them again by the Page objects the Spread reports. Spreads from the issue wrap an existing
 * Spread, while slot ad spreads build a Spread whose single left page holds the ad. The spread's
 * index in the issue is kept apart from the Spread's own, so IssueViewModel can shift it when ads
 * are inserted before it. Layout questions such as page frames and forced orientation are passed
 * on to the Spread.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadViewModel {
    /**
     * Returned as-is by getPages, so callers see the live list.
     */
    private final List<PageViewModel> mPageViewModels;
    private final Spread mSpread;
    private final SlotAdInfo mSlotAdInfo;

    private int mIndexInIssue;

    SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        // Each page view model gets this spread and the issue view model as its parents.
        mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);
        mSlotAdInfo = null;
        mIndexInIssue = spread.getIndexInIssue();
    }

    SpreadViewModel(SlotAdInfo slotAdInfo, int spreadIndex, int pageIndex, IssueViewModel issueViewModel) {
        mPageViewModels = new ArrayList<>();
        PageViewModel slotAdPage = new PageViewModel(slotAdInfo, pageIndex, this, issueViewModel);
        mPageViewModels.add(slotAdPage);
        mSpread = new Spread();
        mSpread.setIndexInIssue(spreadIndex);
        // The ad spread gets the INVALID forced orientation and one left page, the ad page created
        // above.
        mSpread.setForcedPageOrientation(Issue.Orientation.INVALID);
        mSpread.setLeftPage(slotAdPage.getPage());
        mSpread.setIssue(issueViewModel.getIssue());

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = spreadIndex;
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages, IssueViewModel issueViewModel) {
        List<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            pageViewModels.add(new PageViewModel(page, this, issueViewModel));
        }
        return pageViewModels;
    }

    /**
     * Matches by object identity, not equality. Returns null for a null page or for a page this
     * spread does not hold.
     */
    PageViewModel getPageViewModelForPage(Page p) {
        if (p != null) {
            for (PageViewModel pageViewModel : mPageViewModels) {
                if (pageViewModel.getPage() == p) {
                    return pageViewModel;
                }
            }
        }
        return null;
    }

    public Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    public Issue.Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    public List<PageViewModel> getPages() {
        return mPageViewModels;
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public PageViewModel getFirstPage() {
        PageViewModel firstPageViewModel = getPageViewModelForPage(mSpread.getFirstPage());
        // The assert runs only when assertions are enabled; otherwise a first page not held here
        // comes back as null. getLastPage works the same way.
        assert firstPageViewModel != null;
        return firstPageViewModel;
    }

    public PageViewModel getLastPage() {
        PageViewModel lastPageViewModel = getPageViewModelForPage(mSpread.getLastPage());
        assert lastPageViewModel != null;
        return lastPageViewModel;
    }

    public Rect frameForPage(PageViewModel pageViewModel, Size spreadSize, Issue.Orientation spreadOrientation, boolean centerSpreadMidPoint, boolean forceOnePageLayout, boolean canUpscale, boolean canSwitchToAdPageLandscapeThumbnail) {
        // Passes the wrapped Page, so the frame comes from the Spread's own layout rules.
        return mSpread.frameForPage(pageViewModel.getPage(), spreadSize, spreadOrientation, centerSpreadMidPoint, forceOnePageLayout, canUpscale, canSwitchToAdPageLandscapeThumbnail);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    void incrementIndexInIssue() {
        // Only this field changes; the Spread's index stays as it was.
        mIndexInIssue++;
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    public boolean noAdsAfter() {
        // Decided by the spread's last page only.
        return getLastPage().getPage().isNoAdsAfter();
    }

    void invalidateSlotAdFlight() {
        // Does nothing for spreads from the issue, which have no SlotAdInfo.
        if (mSlotAdInfo != null) {
            mSlotAdInfo.getSlotAdFlight().invalidate();
        }
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
