package fi.selbenix.maggio.library.ui;

import static fi.selbenix.maggio.library.ui.UiTestSupport.application;
import static fi.selbenix.maggio.library.ui.UiTestSupport.launch;
import static fi.selbenix.maggio.library.ui.UiTestSupport.next;
import static fi.selbenix.maggio.library.ui.UiTestSupport.screenshot;
import static fi.selbenix.maggio.library.ui.UiTestSupport.settle;
import static fi.selbenix.maggio.library.ui.UiTestSupport.tabs;
import static fi.selbenix.maggio.library.ui.UiTestSupport.titles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.support.v4.view.ViewPager;

import fi.selbenix.maggio.library.LibraryApplication;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: mvn -B test -Dtest=StartApp). Not a test: its name is outside the test
 * name patterns, so only -Dtest runs it. It starts the stand-in server, starts the launcher
 * activity of the manifest under Robolectric, runs the main looper until the library screen shows
 * its tabs, and saves a PNG screenshot of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi", application = StartApp.Device.class)
public class StartApp {

    /**
     * The app on a phone's memory. Robolectric's default memory class (16 MB) gives Picasso a
     * 2.4 MB memory cache, which holds one 600x800 served cover at a time, so the latest tab's
     * covers, loaded again on each layout, would fall back to the placeholder again and again.
     */
    public static class Device extends LibraryApplication {
        @Override
        public void onCreate() {
            shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryClass(256);
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = application();
        File dir = new File("target/screens");

        Activity launch = launch(app);
        report(screenshot(launch, new File(dir, "00-launch.png")));

        LibraryActivity library = (LibraryActivity) next(launch);
        ViewPager pager = tabs(library);
        List<String> titles = titles(pager);
        System.out.println("The library shows its tabs: " + titles);

        for (int i = 0; i < titles.size(); i++) {
            pager.setCurrentItem(i, false);
            settle(3000);
            String name = titles.get(i) == null ? "page" : titles.get(i).toLowerCase().replaceAll("[^a-z0-9]+", "-");
            report(screenshot(library, new File(dir, String.format("%02d-%s.png", i + 1, name))));
        }
        UiTestSupport.finish();
    }

    private static void report(File file) {
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
