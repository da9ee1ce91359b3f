/*
 * Page-view callbacks for slot ads, taking an optional page name and id.
 */
package fi.selbenix.ads.interfaces;

public interface SlotAds {
    void pageViewDidOccur(String pageName);
    void pageViewDidOccur(String pageName, String id);

    @Deprecated
    void pageViewDidOccur();
}
