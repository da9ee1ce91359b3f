/*
 * Reports an ad display opportunity to the AdManager when the reader swipes onto a different
 * spread of an issue that has an ad slot name. It keeps the last spread index between calls. The
 * other callbacks do nothing.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;

class AdInventoryEventLogger implements AnalyticsListener {
    private final IssueViewModel mIssue;
    private final AdManager mAdManager;
    /**
     * -1 means no spread has been seen yet. It fails the range check, so the first swipe logs an
     * opportunity without any noAdsAfter check.
     */
    private int mCurrentSpreadIndex = -1;

    AdInventoryEventLogger(IssueViewModel issue, AdManager adManager) {
        mIssue = issue;
        mAdManager = adManager;
    }

    @Override
    public void onNavigatedToPage(
            AnalyticsInfo analyticsInfo,
            int pageInIssue,
            String articleTitle,
            String sectionTitle,
            String sectionName,
            String gesture,
            String orientation
    ) {
        final boolean canPotentiallyAdvertise = mIssue.getAdSlotName() != null;
        if (canPotentiallyAdvertise) {
            final SpreadViewModel currentSpread = mIssue.getPage(pageInIssue).getSpread();
            final int previousSpreadIndex = mCurrentSpreadIndex;
            // The index is updated before any check, so taps and suppressed swipes also move the
            // baseline.
            mCurrentSpreadIndex = currentSpread.getIndexInIssue();
            final boolean spreadChanged = previousSpreadIndex != mCurrentSpreadIndex;
            final boolean swipeHappened = ("leftswipe".equals(gesture) || "rightswipe".equals(gesture));
            // Gestures other than the two swipes only update the index.
            if (spreadChanged && swipeHappened) {
                if (previousSpreadIndex >= 0 && previousSpreadIndex < mIssue.spreadCount()) {
                    final SpreadViewModel previousSpread = mIssue.getSpread(previousSpreadIndex);
                    // The gap between two spreads is governed by the earlier spread in reading
                    // order. Swiping forward from spread 3 to 4 checks spread 3 (the previous
                    // one), and swiping back from 4 to 3 also checks spread 3 (the current one).
                    if ((mCurrentSpreadIndex > previousSpreadIndex && previousSpread.noAdsAfter()) ||
                            (mCurrentSpreadIndex < previousSpreadIndex && currentSpread.noAdsAfter())) {
                        return;
                    }
                }

                mAdManager.logAdDisplayOpportunityEvent(mIssue.getAdSlotName());
            }
        }
    }

    @Override
    public void onNavigatedToThumbnailGrid(
            AnalyticsInfo analyticsInfo,
            String gesture,
            String orientation
    ) {

    }

    @Override
    public void onRotated(
            AnalyticsInfo analyticsInfo,
            String orientation
    ) {

    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {

    }
}
