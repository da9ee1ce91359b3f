package fi.selbenix.richiekit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells its callbacks when the app comes to the foreground (its first activity starts) and when it
 * goes to the background (its last started activity stops). The started activities are counted once
 * per application, so an instance created while the app is visible is told at once that it is in the
 * foreground, and its callbacks always alternate, starting with foreground.
 */
public class ApplicationLifecycle
{
    private static int sStartedActivities;
    private static Application sCountedApplication;

    private final Application mApplication;
    private final Callbacks mCallbacks;
    private final Application.ActivityLifecycleCallbacks mActivityCallbacks;
    private boolean mInForeground;

    public ApplicationLifecycle(Application application, Callbacks callbacks)
    {
        mApplication = application;
        mCallbacks = callbacks;
        startCounting(application);
        mActivityCallbacks = new ActivityCallbacks()
        {
            @Override
            public void onActivityStarted(Activity activity)
            {
                update();
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                update();
            }
        };
        application.registerActivityLifecycleCallbacks(mActivityCallbacks);
        if (sStartedActivities > 0)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    update();
                }
            });
        }
    }

    public void stopListeningForApplicationLifecycleCallbacks()
    {
        mApplication.unregisterActivityLifecycleCallbacks(mActivityCallbacks);
    }

    private void update()
    {
        boolean foreground = sStartedActivities > 0;
        if (foreground == mInForeground)
        {
            return;
        }
        mInForeground = foreground;
        if (foreground)
        {
            mCallbacks.onAppToForeground();
        } else
        {
            mCallbacks.onAppToBackground();
        }
    }

    private static synchronized void startCounting(Application application)
    {
        if (sCountedApplication == application)
        {
            return;
        }
        sCountedApplication = application;
        sStartedActivities = 0;
        // Registered before any instance's own callbacks, so the count is current when they run.
        application.registerActivityLifecycleCallbacks(new ActivityCallbacks()
        {
            @Override
            public void onActivityStarted(Activity activity)
            {
                sStartedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                sStartedActivities--;
            }
        });
    }

    public interface Callbacks
    {
        void onAppToForeground();

        void onAppToBackground();
    }

    private static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        { }

        @Override
        public void onActivityStarted(Activity activity)
        { }

        @Override
        public void onActivityResumed(Activity activity)
        { }

        @Override
        public void onActivityPaused(Activity activity)
        { }

        @Override
        public void onActivityStopped(Activity activity)
        { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        { }

        @Override
        public void onActivityDestroyed(Activity activity)
        { }
    }
}
