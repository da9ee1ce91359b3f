package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fills the ad slot of an issue: asks the AdManager's slot ads for a flight at each place between
 * two spreads (not before the cover, not after a page marked no_ads_after), inserts the flights
 * that come into the view model and then calls back. The AdManager answers every page view that
 * carries a user info (the spread index here), with a null flight when it has no ad. Runs and
 * calls back on the main thread.
 */
public class SlotAdProcessor implements AdManager.SlotListener {

    public interface CompletionListener {
        void onComplete();
    }

    private final AdManager mAdManager;
    private final IssueViewModel mIssueViewModel;
    private final CompletionListener mListener;
    private final List<SlotAdInfo> mSlotAdInfos = new ArrayList<>();
    private int mPendingAnswers;
    private boolean mAsked;

    private SlotAdProcessor(AdManager adManager, IssueViewModel issueViewModel, CompletionListener listener) {
        mAdManager = adManager;
        mIssueViewModel = issueViewModel;
        mListener = listener;
    }

    public static void processAdSlot(AdManager adManager, IssueViewModel issueViewModel, CompletionListener listener) {
        Assertions.assertMainThread();

        SlotAdProcessor processor = new SlotAdProcessor(adManager, issueViewModel, listener);
        adManager.addSlotListener(processor);
        // Ads that the selector lists are still downloading: ask once they are all there.
        if (!adManager.isDownloadingSlotAds()) {
            processor.askForAds();
        }
    }

    private void askForAds() {
        mAsked = true;
        String slotName = mIssueViewModel.getAdSlotName();
        List<Integer> spreadIndexes = new ArrayList<>();
        for (int i = 1; i < mIssueViewModel.spreadCount(); i++) {
            if (!mIssueViewModel.getSpread(i - 1).noAdsAfter()) {
                spreadIndexes.add(i);
            }
        }

        mPendingAnswers = spreadIndexes.size();
        if (mPendingAnswers == 0) {
            finish();
            return;
        }
        for (Integer spreadIndex : spreadIndexes) {
            mAdManager.pageViewDidOccur(slotName, String.valueOf(spreadIndex));
        }
    }

    @Override
    public void onAdAvailable(SlotAdFlight flight, String userInfo) {
        if (!mAsked || userInfo == null || mPendingAnswers == 0) {
            return;
        }
        if (flight != null) {
            mSlotAdInfos.add(new SlotAdInfo(Integer.parseInt(userInfo), flight));
        }
        if (--mPendingAnswers == 0) {
            finish();
        }
    }

    @Override
    public void onAllAdsDownloaded() {
        if (!mAsked) {
            askForAds();
        }
    }

    private void finish() {
        mAdManager.removeSlotListener(this);
        Collections.sort(mSlotAdInfos, new Comparator<SlotAdInfo>() {
            @Override
            public int compare(SlotAdInfo a, SlotAdInfo b) {
                return Integer.compare(a.getSpreadIndex(), b.getSpreadIndex());
            }
        });
        Log.debug("Inserting " + mSlotAdInfos.size() + " slot ads.");
        mIssueViewModel.addSlotInfos(mSlotAdInfos);
        mListener.onComplete();
    }
}
