/*
 * Receives issue download broadcasts and routes each one to the on-screen view holder for the
 * issue's URI, and to an optional listener. The provider maps the URI carried in the intent to a
 * view holder. An intent whose URI has no holder is dropped completely, including the listener
 * callback. progressFilter lists the six actions this receiver handles.
 */
package fi.selbenix.maggio.library.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import fi.selbenix.maggio.library.service.IssueDownloader
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider

class ProgressChangeHandler(
        private val viewHolderProvider: IssueViewHolderProvider
) : BroadcastReceiver() {

    /**
     * When this is null, only the view holders are updated.
     */
    var simpleListener: SimpleListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // An intent without a URI is ignored.
        val uri = intent.getParcelableExtra<Uri>(IssueDownloader.EXTRA_URI) ?: return

        val viewHolder = viewHolderProvider.getIssueViewHolder(uri)
        if (viewHolder != null) {
            if (action == IssueDownloader.ACTION_DOWNLOAD_STARTING) {
                viewHolder.start()
                simpleListener?.onDownloadStart(uri)
            } else if (action == IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE) {
                // A missing progress extra counts as 0, and the speed string may be null.
                val progress = intent.getIntExtra(IssueDownloader.EXTRA_PROGRESS, 0)
                val downloadSpeedString = intent.getStringExtra(IssueDownloader.EXTRA_DOWNLOAD_SPEED_STRING)
                viewHolder.updateDownloadingProgress(progress, downloadSpeedString)
                simpleListener?.onDownloadProgress(uri)
            } else if (action == IssueDownloader.ACTION_DOWNLOAD_COMPLETED) {
                // Completion only moves the holder to waiting and does not notify the listener;
                // the done state comes with a later ready, error or pause.
                viewHolder.waiting()
            } else if (action == IssueDownloader.ACTION_ERROR || action == IssueDownloader.ACTION_ISSUE_READY || action == IssueDownloader.ACTION_PAUSE) {
                viewHolder.done()
                simpleListener?.onDownloadDone(uri)
            }
        }
    }

    companion object {
        @JvmStatic
        val progressFilter
            get() = IntentFilter(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE).apply {
                addAction(IssueDownloader.ACTION_ERROR)
                addAction(IssueDownloader.ACTION_ISSUE_READY)
                addAction(IssueDownloader.ACTION_PAUSE)
                addAction(IssueDownloader.ACTION_DOWNLOAD_STARTING)
                addAction(IssueDownloader.ACTION_DOWNLOAD_COMPLETED)
            }
    }

    interface SimpleListener {
        fun onDownloadStart(uri: Uri)
        fun onDownloadProgress(uri: Uri)
        fun onDownloadDone(uri: Uri)
    }
}
