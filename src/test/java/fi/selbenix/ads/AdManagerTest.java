/*
 * Exercises AdManager end to end against the ads service that AdsTestSupport starts. It covers
 * downloading, unpacking, copying between containers, deleting and saving ad packages, clean-up
 * after failures, the MRAID script, showing ads in AdView and picking slot ads. Each test gets a
 * new manager with a Recorder as persistent listener, so its events list holds the callbacks in
 * order. Work finishes off the main thread, so each outcome is checked through waitUntil, which
 * runs the main looper until the condition holds.
 */
package fi.selbenix.ads;

import static fi.selbenix.ads.AdsTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.stubs.AdsService;
import fi.selbenix.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private Application app;
    private AdsService service;
    private AdManager adManager;
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * events list.
     */
    private final Recorder recorder = new Recorder();

    /** Records the PersistentListener events as "event:identifier". */
    static class Recorder extends AdManager.PersistentListener {
        final List<String> events = new ArrayList<>();

        @Override public void onLoadStarted(String id, File dir) { events.add("started:" + id); }
        @Override public void onLocalCopyStarted(String id, File dir) { events.add("copy:" + id); }
        @Override public void onDownloadStarted(String id, File dir) { events.add("download:" + id); }
        @Override public void onLoaded(String id, File dir) { events.add("loaded:" + id); }
        @Override public void onLoadFailed(String id, File dir) { events.add("failed:" + id); }
    }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adManager = AdsTestSupport.createAdManager();
        service = AdsService.get();
        // Registered before any load, so the events list sees every callback from the first one.
        adManager.addPersistentListener(recorder);
    }

    private File container(String name) {
        File dir = new File(app.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Starts a load of packages/<identifier>.zip from the service and polls until hasLoadedAd is
     * true. A load that fails is never seen as loaded, so waitUntil fails after 20 s.
     */
    private Ad load(String identifier, File container) throws Exception {
        adManager.loadAd(identifier, new URL(service.baseUrl() + "packages/" + identifier + ".zip"), 0, container);
        waitUntil(identifier + " loaded", () -> adManager.hasLoadedAd(identifier, container));
        return adManager.getAd(identifier, container);
    }

    /**
     * The files the service serves, used to compare with what was unpacked.
     */
    private File stubFile(String path) {
        return new File(StubServer.start().dataDir(), "ads/" + path);
    }

    @Test public void loadsAnAdPackageCopiesItForAnotherContainerKeepsItAndDeletesIt() throws Exception {
        File issue1 = container("issue1/ads");
        Ad ad = load("native1", issue1);

        // A first load downloads the package, so there is no copy event between started and
        // loaded.
        assertEquals(Arrays.asList("started:native1", "download:native1", "loaded:native1"), recorder.events);
        assertEquals(new File(issue1, "native1"), ad.getDir());
        assertArrayEquals(Files.readAllBytes(stubFile("native1/ad.png").toPath()),
                Files.readAllBytes(new File(ad.getDir(), "ad.png").toPath()));
        // The downloaded zip in RichieTempDir is removed once it is unpacked.
        assertFalse(new File(issue1, "RichieTempDir/native1.zip").exists());

        // the same ad for another issue is copied from disk, not downloaded again
        int requests = service.packageRequests();
        File issue2 = container("issue2/ads");
        load("native1", issue2);
        assertTrue(recorder.events.contains("copy:native1"));
        // No new package request: the second container's copy came from the files already on disk.
        assertEquals(requests, service.packageRequests());

        adManager.deleteAd("native1", issue1);
        assertFalse(adManager.hasLoadedAd("native1", issue1));
        // hasLoadedAd turns false at once, but the directory is removed later, hence the wait.
        waitUntil("ad dir deleted", () -> !new File(issue1, "native1").exists());

        // a new manager (the next start of the app) still has the other copy
        File states = new File(app.getFilesDir(), "RichieAds-" + AdsTestSupport.APP_ID + "/adstates.json");
        // The states file is written asynchronously and keyed by container path. The test waits
        // until it shows issue2's copy and no longer issue1's, before a second manager reads it.
        waitUntil("states saved", () -> {
            JSONObject json = Helpers.loadJsonObject(states);
            return json != null && json.getJSONObject(issue2.getPath()).has("native1")
                    && !json.getJSONObject(issue1.getPath()).has("native1");
        });
        AdManager restarted = AdsTestSupport.createAdManager();
        assertTrue(restarted.hasLoadedAd("native1", issue2));
        assertFalse(restarted.hasLoadedAd("native1", issue1));
    }

    @Test public void anInstalledAdThatLostItsPageIsDownloadedAgain() throws Exception {
        Ad ad = load("native1", container("issue1/ads"));
        // Removing index.html leaves the installed copy incomplete, so the next load, for another
        // container, fetches the package again instead of copying it.
        assertTrue(new File(ad.getDir(), "index.html").delete());

        int requests = service.packageRequests();
        load("native1", container("issue2/ads"));
        assertEquals(requests + 1, service.packageRequests());
    }

    @Test public void failedPackageDownloadReportsLoadFailedAndLeavesNoAd() throws Exception {
        File issue = container("issue/ads");
        // The test expects this package request to fail.
        adManager.loadAd("missing", new URL(service.baseUrl() + "packages/missing.zip"), 100, issue);
        waitUntil("load failed", () -> recorder.events.contains("failed:missing"));

        assertFalse(recorder.events.contains("loaded:missing"));
        assertFalse(adManager.hasLoadedAd("missing", issue));
        assertFalse(adManager.isLoadingAd("missing", issue));
        assertNull(adManager.getAd("missing", issue));
        assertFalse(new File(issue, "missing").exists());
        String[] left = new File(issue, "RichieTempDir").list();
        // RichieTempDir may be gone or empty, but no partly downloaded file may remain.
        assertTrue(left == null || left.length == 0);

        // a package that unpacks without index.html is no ad either
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds in memory a valid zip that holds only ad.png.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ad.png"));
            zip.write(Files.readAllBytes(stubFile("native1/ad.png").toPath()));
        }
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
            // server.url(...).url() turns OkHttp's HttpUrl into the java.net.URL that loadAd
            // takes.
            adManager.loadAd("noindex", server.url("/noindex.zip").url(), 0, issue);
            waitUntil("load failed", () -> recorder.events.contains("failed:noindex"));
        }
        assertFalse(recorder.events.contains("loaded:noindex"));
        assertNull(adManager.getAd("noindex", issue));
        assertFalse(new File(issue, "noindex").exists());
        left = new File(issue, "RichieTempDir").list();
        assertTrue(left == null || left.length == 0);
    }

    @Test public void mraidAdGetsTheServedScriptAndItsPageLoads() throws Exception {
        // The manager fetches the MRAID script into its own directory on its own. setUp has
        // already made the manager, so the test only waits for the file.
        File mraid = new File(app.getFilesDir(), "RichieAds-" + AdsTestSupport.APP_ID + "/83.mraid.js");
        waitUntil("MRAID script downloaded", mraid::exists);
        Ad ad = load("mraid1", container("issue/ads"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView view = new AdView(activity);
        activity.setContentView(view);
        List<Ad> loaded = new ArrayList<>();
        view.configure(ad, loaded::add);

        // An MRAID ad gets a WebView wrapper. The page counts as loading once the WebView's last
        // loaded URL is the ad's local index URL.
        waitUntil("page loading", () -> view.getWebViewWrapper() != null
                && ad.getLocalIndexURL().equals(shadowOf((WebView) view.getWebViewWrapper().getView()).getLastLoadedUrl()));
        // The served script is put into the ad's directory as mraid.js.
        assertArrayEquals(Files.readAllBytes(stubFile("mraid.js").toPath()),
                Files.readAllBytes(new File(ad.getDir(), "mraid.js").toPath()));
        view.dispose();
    }

    @Test public void adViewShowsANativeAdAndItsLinkOpens() throws Exception {
        Ad ad = load("native1", container("issue/ads"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView view = new AdView(activity);
        activity.setContentView(view);
        List<Ad> loaded = new ArrayList<>();
        view.configure(ad, loaded::add);

        // The callback given to configure receives the ad once the view has shown it.
        waitUntil("ad loaded", () -> !loaded.isEmpty());
        assertEquals(ad, loaded.get(0));
        // A native ad is drawn by a NativeView as the first child, with an image layer as its
        // first child, and no WebView wrapper is made.
        NativeView nativeView = (NativeView) view.getChildAt(0);
        NativeImageLayer image = (NativeImageLayer) nativeView.getChildAt(0);
        waitUntil("image shown", () -> image.getDrawable() != null);
        assertNull(view.getWebViewWrapper());

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (10, 10) is taken as a tap on the native view. The resulting ACTION_VIEW
        // intent is caught by the shadow application.
        nativeView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/offer", opened.getDataString());
        view.dispose();
    }

    @Test public void slotAdsComeFromTheDownloadedSelector() throws Exception {
        List<SlotAdFlight> flights = new ArrayList<>();
        List<String> userInfos = new ArrayList<>();
        // A one-element array, so that the anonymous listener can set it; a local boolean could
        // not be assigned from the inner class.
        boolean[] allDownloaded = new boolean[1];
        adManager.addSlotListener(new AdManager.SlotListener() {
            @Override public void onAdAvailable(SlotAdFlight flight, String userInfo) {
                flights.add(flight);
                userInfos.add(userInfo);
            }

            @Override public void onAllAdsDownloaded() {
                allDownloaded[0] = true;
            }
        });
        // After this call the manager downloads the slot ads into RichieAds-<app id>/ads, which
        // the following checks rely on.
        adManager.setUsesSlotAds();
        waitUntil("slot ads downloaded", () -> allDownloaded[0]);

        File slotAds = new File(app.getFilesDir(), "RichieAds-" + AdsTestSupport.APP_ID + "/ads");
        assertTrue(adManager.hasLoadedAd("mraid1", slotAds));
        assertTrue(adManager.hasLoadedAd("native1", slotAds));

        // A page view for slot "page" with user info "spread 3" makes the manager choose an ad.
        // The listener gets the flight and the same user info.
        adManager.pageViewDidOccur("page", "spread 3");
        waitUntil("flight", () -> !flights.isEmpty());
        SlotAdFlight flight = flights.get(0);
        assertNotNull(flight);
        assertEquals("page", flight.getSlotName());
        assertEquals("spread 3", userInfos.get(0));
        // Either downloaded ad may be chosen, so the test only requires that it is one of them.
        assertTrue(Arrays.asList("mraid1", "native1").contains(flight.getAd().getIdentifier()));
        assertEquals(slotAds, flight.getAd().getContainerDir());
    }
}
