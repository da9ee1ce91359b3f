package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelector;

/**
 * Stands in until a selector script has been loaded: it selects nothing and keeps no state.
 */
class PreInitSlotAdSelector implements ISlotAdSelector {
    @Override
    public void release() {
    }

    @Override
    public void setState(String state) {
    }

    @Override
    public void enableAd(String adIdentifier) {
    }

    @Override
    public String getAdList() {
        return null;
    }

    @Override
    public String getAd(String slot) {
        return null;
    }

    @Override
    public void adDidDisplay(String adIdentifier, String slotName) {
    }

    @Override
    public void adDidNotDisplay(String adIdentifier, String slotName) {
    }

    @Override
    public String getState() {
        return null;
    }
}
