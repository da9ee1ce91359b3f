/*
 * Parses the sample issue with an ad slot named "page", builds its view model and lets
 * SlotAdProcessor insert slot ads from an AdManager made by AdsTestSupport. The test waits for
 * onAllAdsDownloaded before processing, then waits for the completion callback, which must arrive
 * on the main looper. Last, it checks where the view model's spreads and pages ended up.
 */
package fi.selbenix.maggio.reader.model.view;

import static fi.selbenix.ads.AdsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdsTestSupport;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An issue that names an ad slot gets the slot ads of the stand-in ads service between its spreads
 * (the ad selector runs in J2V8: x86 only).
 */
@RunWith(RobolectricTestRunner.class)
public class SlotAdProcessorTest {

    @Test public void slotAdsGoBetweenSpreadsButNotBeforeTheCoverOrAfterNoAdsAfter() throws Exception {
        AdManager adManager = AdsTestSupport.createAdManager();
        final boolean[] downloaded = new boolean[1];
        adManager.addSlotListener(new AdManager.SlotListener() {
            @Override public void onAdAvailable(SlotAdFlight flight, String userInfo) {
            }

            @Override public void onAllAdsDownloaded() {
                downloaded[0] = true;
            }
        });
        // As Maggio does when it is configured
        adManager.setUsesSlotAds();
        // Processing starts only once every slot ad has been downloaded.
        waitUntil("ads downloaded", () -> downloaded[0]);

        // The sample: cover | 2 3 (3 has no_ads_after) | _ 4 | 5
        File xml = new File("stubs/data/issues/sample-issue-0001/metadata.xml");
        String metadata = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        Issue issue = new IssueXMLParser().parse(new java.io.ByteArrayInputStream(
                metadata.replace("product_name=", "richie_ad_slot_name=\"page\" product_name=").getBytes(StandardCharsets.UTF_8)));
        IssueViewModel viewModel = new IssueViewModel(issue);

        final boolean[] complete = new boolean[1];
        SlotAdProcessor.processAdSlot(adManager, viewModel, new SlotAdProcessor.CompletionListener() {
            @Override public void onComplete() {
                // The completion callback must be delivered on the main thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                complete[0] = true;
            }
        });
        waitUntil("slot ads processed", () -> complete[0]);

        assertEquals(6, viewModel.spreadCount());
        // The four spreads grow to six: a slot ad after the cover (index 1) and after the "_ 4"
        // spread (index 4), none after 2|3 because of no_ads_after, and none before the cover;
        // each spread is renumbered to its new position.
        boolean[] slotAd = {false, true, false, false, true, false};
        for (int i = 0; i < 6; i++) {
            assertEquals("spread " + i, slotAd[i], viewModel.getSpread(i).isSlotAdSpread());
            assertEquals(i, viewModel.getSpread(i).getIndexInIssue());
        }
        assertEquals("page", viewModel.getSpread(1).getFirstPage().getSlotAdFlight().getSlotName());
        // Seven pages, the five sample pages plus one for each slot ad; page 4 sits at view index
        // 4 because the slot ad at index 1 moves it along.
        assertEquals(7, viewModel.pageCount());
        assertEquals("sample-1-page-4", viewModel.getPage(4).getGuid());
        // the number that a bookmark stores counts the issue's own pages only
        assertEquals(4, viewModel.getPage(4).getIndexForExternalUse());
        // Index 5 is the second slot ad page, and index 6 is the sample's page 5.
        assertTrue(viewModel.getPage(5).isAdPage());
        assertFalse(viewModel.getPage(6).isAdPage());
    }
}
