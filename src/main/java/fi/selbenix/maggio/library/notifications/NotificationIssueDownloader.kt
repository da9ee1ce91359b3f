/*
 * Fetches one issue by guid in the background and posts a notification when it is ready.
 * downloadIssue registers a local receiver for sync-end broadcasts, then asks for an app config
 * sync. When an issues sync ends, a SingleIssueLoader looks up the guid. The first match, if it
 * has an encryption IV, goes to IssueDownloader, and onIssueReady shows a notification that opens
 * LibraryActivity. The empty, no-IV and ready paths end in cleanAndClose, which closes the loader
 * and unregisters the receiver.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.SingleIssueLoader
import fi.selbenix.maggio.library.service.IssueDownloader
import fi.selbenix.maggio.library.service.LibrarySync
import fi.selbenix.maggio.library.service.LibrarySyncHolder
import fi.selbenix.maggio.library.ui.DatabaseIssue
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

internal class NotificationIssueDownloader(
        val context: Context, val issueGuid: String
) : IssueLoader.IssueLoaderListener, IssueDownloader.DownloadCallbacks {

    private val librarySync: LibrarySync
    private val localeContext: LocaleContext

    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null

    private var issue: DatabaseIssue? = null

    private var issueLoader: SingleIssueLoader? = null

    init {
        librarySync = LibrarySyncHolder.librarySync()
        localeContext = LocaleContextHolder.getLocaleContext()
    }

    fun downloadIssue() {
        configureSyncListener()
        // The receiver is registered before the sync starts, so an early end broadcast is not
        // missed.
        librarySync.syncAppConfig(true)
    }

    private fun configureSyncListener() {
        val syncBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra reads as 0, which is then compared with SYNC_TYPE_ISSUES like
                // any other value.
                val syncType = intent.getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0)
                // Only the issues sync end starts the issue lookup. Other sync ends are ignored, and
                // the receiver stays registered.
                if (syncType == LibrarySync.SYNC_TYPE_ISSUES) {
                    // A later issues sync end replaces any loader still open from an earlier one.
                    closeIssueLoader()
                    val issueLoader = SingleIssueLoader(context, issueGuid)
                    issueLoader.setListener(this@NotificationIssueDownloader)
                    issueLoader.refresh()
                    this@NotificationIssueDownloader.issueLoader = issueLoader
                }
            }
        }

        val syncLocalBroadcastManager = LocalBroadcastManager.getInstance(context)
        syncLocalBroadcastManager.registerReceiver(syncBroadcastReceiver, IntentFilter(LibrarySync.ACTION_SYNC_END))

        this.syncBroadcastReceiver = syncBroadcastReceiver
        this.syncLocalBroadcastManager = syncLocalBroadcastManager
    }

    // IssueLoaderListener

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<DatabaseIssue>) {
        if (issues.isEmpty()) {
            cleanAndClose()
            return
        }
        val issue = issues[0]
        // An issue with no encryption IV is not downloaded, and the flow stops here.
        if (TextUtils.isEmpty(issue.encryptionIv)) {
            cleanAndClose()
            return
        }
        IssueDownloader.INSTANCE.download(issue.uri, this)
        // Kept so onIssueReady can name the issue. The sync receiver stays registered until the
        // download reports ready.
        this.issue = issue

        closeIssueLoader()
    }

    // DownloadCallbacks

    override fun onIssueReady(uri: Uri, openIntent: Intent) {
        issue?.let { showDownloadedIssueLocalNotification(it) }
        cleanAndClose()
    }

    private fun showDownloadedIssueLocalNotification(issue: DatabaseIssue) {
        val openIntent = Intent(context, LibraryActivity::class.java)
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With request code 0 and FLAG_ONE_SHOT, the pending intent can be sent only once.
        val openPending = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_ONE_SHOT)

        val appTitleId = context.applicationInfo.labelRes
        val appTitle = context.getString(appTitleId)

        // On Android 8 and later, the notification appears only if a channel with this id exists.
        val builder = NotificationCompat.Builder(context, "maggio_notification_channel")
                .setSmallIcon(R.drawable.issue_download_notification_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .setContentTitle(appTitle)
                .setContentText(localeContext.getString(R.string.ui_downloaded_issue_notification, issue.name))
                .setAutoCancel(true)
                .setContentIntent(openPending)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The fixed id 0 means a later downloaded issue replaces this notification rather than
        // adding a second one.
        notificationManager.notify(0, builder.build())
    }

    private fun cleanAndClose() {
        closeIssueLoader()
        val receiver = syncBroadcastReceiver
        if (receiver != null && syncLocalBroadcastManager != null) {
            syncLocalBroadcastManager!!.unregisterReceiver(receiver)
        }
    }

    private fun closeIssueLoader() {
        val issueLoader = this.issueLoader
        if (issueLoader != null) {
            issueLoader.close()
            // Clearing the listener after close keeps a late result from reaching this object.
            issueLoader.setListener(null)
        }
    }
}
