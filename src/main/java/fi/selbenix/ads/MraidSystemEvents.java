/*
 * Static helpers that carry out MRAID ad actions through Android intents and system services. They
 * open a URL, download a picture after the user confirms, play a video in an external app, and
 * open a pre-filled new-event screen in the calendar.
 */
package fi.selbenix.ads;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import org.json.JSONObject;

// Class for handling the MRAID system actions
class MraidSystemEvents
{
    /**
     * Private so the class cannot be instantiated; every method is static.
     */
    private MraidSystemEvents()
    { }

    // Public
    static void openUrl(String url, Context context)
    {
        CommonIntentLauncher.openUrl(url, context);
    }
    
    static void storePicture(final String url, final Context context)
    {
        Log.debug(url);

        // builder.show() needs a context that can host a window, such as an Activity; an
        // application context fails there.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Download Image");
        builder.setMessage("Are you sure you want to download this image?");
        builder.setCancelable(true);
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
                // The download starts only from the positive button; enqueue hands it to the
                // system DownloadManager, which runs it outside this app's flow.
                DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                manager.enqueue(request);
            }
        });

        // Cancel does nothing beyond the dialog's default dismissal.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
            }
        });

        builder.show();
    }



    static void playVideo(String url, Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setDataAndType(Uri.parse(url), "video/*");

        // Launch the intent
        CommonIntentLauncher.launchIntent(intent, context);
    }

    static void createCalendarEvent(JSONObject parameters, Context context)
    {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_INSERT on the Events content URI opens the calendar's new-event screen;
        // MraidCalendarEventParser then fills the intent from the parameters before launch.
        intent.setData(CalendarContract.Events.CONTENT_URI);

        MraidCalendarEventParser parser = new MraidCalendarEventParser();
        parser.createCalendarEvent(parameters, intent);

        // Launch the intent
        CommonIntentLauncher.launchIntent(intent, context);
    }
}
