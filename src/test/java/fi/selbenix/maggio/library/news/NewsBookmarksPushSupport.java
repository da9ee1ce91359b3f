package fi.selbenix.maggio.library.news;

import static fi.selbenix.maggio.library.LibraryTestSupport.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the news, bookmarks and push tests share: tabs and push deliveries. */
public final class NewsBookmarksPushSupport {

    private NewsBookmarksPushSupport() {
    }

    /** Starts the library screen and turns to the tab with the given title. */
    public static ActivityController<LibraryActivity> openTab(String title) throws Exception {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.m_viewpager);
        waitUntil("the tab " + title, () -> {
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                    pager.setCurrentItem(i, false);
                    return true;
                }
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The view of the library screen's page that shows the given fragment class. */
    public static View pageOf(LibraryActivity activity, Class<? extends Fragment> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * Hands an intent to the service that the manifest declares for its action, as the push
     * service does on a device.
     */
    @SuppressWarnings("unchecked")
    public static void deliverToDeclaredService(String action, Bundle extras) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("no service declared for " + action, info);
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
