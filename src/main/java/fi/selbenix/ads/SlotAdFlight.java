/*
 * Pairs an ad with the slot name it was chosen for. invalidate reports that the ad was not shown,
 * unless setUsedInAdView was called first.
 */
package fi.selbenix.ads;

public class SlotAdFlight {
    private final Ad mAd;
    private final String mSlotName;
    private final Runnable mInvalidateCallback;
    private boolean mUsedInAdView;

    SlotAdFlight(Ad ad, String slotName, Runnable invalidateCallback) {
        mAd = ad;
        mSlotName = slotName;
        mInvalidateCallback = invalidateCallback;
    }

    Ad getAd() {
        return mAd;
    }

    public String getSlotName() {
        return mSlotName;
    }

    public void invalidate() {
        if(!mUsedInAdView) {
            mInvalidateCallback.run();
        }
    }

    void setUsedInAdView() {
        mUsedInAdView = true;
    }
}
