package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad to show before the spread at spreadIndex (an index from before any slot ad was
 * inserted).
 */
public class SlotAdInfo {
    private final int mSpreadIndex;
    private final SlotAdFlight mSlotAdFlight;

    public SlotAdInfo(int spreadIndex, SlotAdFlight slotAdFlight) {
        mSpreadIndex = spreadIndex;
        mSlotAdFlight = slotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    @Override
    public String toString() {
        return "SlotAdInfo{ spreadIndex=" + mSpreadIndex + " }";
    }
}
