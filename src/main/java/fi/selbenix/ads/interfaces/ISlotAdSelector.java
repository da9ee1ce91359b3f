package fi.selbenix.ads.interfaces;

/**
 * The slot ad selector script. Ad lists and ads are returned as JSON text, or null.
 */
public interface ISlotAdSelector {
    void release();

    void setState(String state);

    void enableAd(String adIdentifier);

    String getAdList();

    String getAd(String slot);

    void adDidDisplay(String adIdentifier, String slotName);

    void adDidNotDisplay(String adIdentifier, String slotName);

    String getState();
}
