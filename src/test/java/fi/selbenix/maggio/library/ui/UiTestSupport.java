package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.stubs.AdsService;
import fi.selbenix.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app from its launcher entry as a user does and reads its screens. */
final class UiTestSupport {
    private UiTestSupport() {
    }

    private static final int[] sSyncs = new int[2];
    private static BroadcastReceiver sSyncCounter;

    /** The application, with the stand-in server up. */
    static Application application() {
        StubServer.start();
        System.setProperty("ads.baseUrl", AdsService.get().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        if (sSyncCounter == null) {
            sSyncs[0] = 0;
            sSyncs[1] = 0;
            sSyncCounter = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sSyncs[LibrarySync.ACTION_SYNC_START.equals(intent.getAction()) ? 0 : 1]++;
                }
            };
            IntentFilter filter = new IntentFilter(LibrarySync.ACTION_SYNC_START);
            filter.addAction(LibrarySync.ACTION_SYNC_END);
            LocalBroadcastManager.getInstance(app).registerReceiver(sSyncCounter, filter);
        }
        return app;
    }

    /**
     * Ends a test as the user leaving the app does: lets the syncs it started end, then closes its
     * activities, so that nothing of it runs on in the next test of this process.
     */
    static void finish() throws Exception {
        try {
            if (sSyncCounter != null) {
                waitUntil("syncs ended", () -> sSyncs[1] >= sSyncs[0]);
            }
        } finally {
            for (ActivityController<? extends Activity> controller : new ArrayList<>(sControllers.values())) {
                try {
                    controller.pause().stop().destroy();
                } catch (RuntimeException e) {
                    // already finished
                }
            }
            sControllers.clear();
            if (sSyncCounter != null) {
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(sSyncCounter);
                sSyncCounter = null;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the manifest's launcher activity. */
    static Activity launch(Application app) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        return start(intent);
    }

    private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new java.util.LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        sControllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller that started the activity, to pause or resume it as the system does. */
    static ActivityController<? extends Activity> controller(Activity activity) {
        return sControllers.get(activity);
    }

    /** Runs the main looper until the activity starts another one, and starts that one. */
    static Activity next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil("an activity started from " + from, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return start(started[0]);
    }

    /** Runs the main looper until the library shows its tabs (more than the fixed pages). */
    static ViewPager tabs(final LibraryActivity library) throws Exception {
        final ViewPager pager = library.findViewById(fi.selbenix.maggio.library.R.id.m_viewpager);
        waitUntil("tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() > 3 && pager.getAdapter().getPageTitle(0) != null;
            }
        });
        return pager;
    }

    static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            CharSequence title = pager.getAdapter().getPageTitle(i);
            titles.add(title == null ? null : title.toString());
        }
        return titles;
    }

    /** The texts of the TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds (at most 60 s). Its clock moves on as a
     * device's does, so delayed messages run, also those of background loopers (Picasso hands its
     * finished images to the main thread in batches 200 ms later).
     */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            tick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, letting background work (images) land. */
    static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    /** Lets 10 ms pass, on the wall clock and on the looper clock alike. */
    private static void tick() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
    }

    /** Saves what the activity's window shows as a PNG file. */
    static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
