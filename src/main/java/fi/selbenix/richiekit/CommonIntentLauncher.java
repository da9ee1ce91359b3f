/*
 * Wraps a URL in a VIEW intent, or takes any intent, and starts it in a new task. When no activity
 * can handle it, a warning is logged and the call returns normally.
 */
package fi.selbenix.richiekit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts intents of other apps, logging instead of failing when none can handle them.
 */
public class CommonIntentLauncher
{
    private CommonIntentLauncher()
    { }

    public static void openUrl(String url, Context context)
    {
        launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
    }

    public static void launchIntent(Intent intent, Context context)
    {
        // A context that is not an Activity can only start activities with this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
            Log.warn("No activity for " + intent, e);
        }
    }
}
