/*
 * Holds one issue cell's views and switches them between three looks: idle after reset, an
 * indeterminate spinner for start and waiting, and a progress overlay that narrows as a download
 * advances. Setting issueUri to a different non-null value resets the look, so a recycled holder
 * drops the previous issue's progress. Required views are fetched with a non-null assertion, while
 * the selection overlay and info area may be absent from a layout.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import fi.selbenix.maggio.library.R
import java.util.Locale

/**
 * Wraps up the views of one issue item.
 *
 * If there is any issue download activity, reports its progress and status.
 */
class IssueViewHolder @JvmOverloads constructor(
            issueView: View, hideInfoArea: Boolean = false): RecyclerView.ViewHolder(issueView) {
    private val titleView: TextView
    val imageView: ImageView
    private val loadingProgressView: FrameLayout
    private val progressBar: ProgressBar
    private val progressTitle: TextView
    private val selectedOverlay: View?
    private val infoArea: View?

    var issueUri: Uri? = null
        set(uri) {
            // A null or unchanged uri keeps the current progress and selection state.
            if (uri != null && uri != field) {
                reset()
            }

            field = uri
        }

    init {
        // The non-null assertion throws if the inflated layout lacks this id.
        titleView = issueView.findViewById<TextView>(R.id.m_name)!!
        imageView = issueView.findViewById<ImageView>(R.id.m_image)!!
        loadingProgressView = issueView.findViewById<FrameLayout>(R.id.m_issue_loading_progress)!!
        progressBar = issueView.findViewById<ProgressBar>(R.id.m_progress)!!
        progressTitle = issueView.findViewById<TextView>(R.id.m_progress_text)!!
        // May be null; setSelected then does nothing.
        selectedOverlay = (issueView.findViewById(R.id.m_selected_issue_overlay))
        infoArea = issueView.findViewById(R.id.m_info_area)

        if (hideInfoArea) {
            // GONE frees the info area's space in the cell.
            infoArea?.visibility = View.GONE
        }
    }

    fun start() {
        showIndeterminateProgressBar()
    }

    fun setSelected(selected: Boolean) {
        selectedOverlay?.visibility = if (selected) View.VISIBLE else View.GONE
    }

    fun updateDownloadingProgress(progress: Int, progressString: String?) {
        updateDownloadProgress(progress, progressString)
    }

    fun waiting() {
        showIndeterminateProgressBar()
    }

    fun done() {
        reset()
    }

    private fun reset() {
        loadingProgressView.visibility = View.GONE
        titleView.visibility = View.VISIBLE
        progressTitle.visibility = View.GONE
        // INVISIBLE keeps the progress bar's layout space, so the cell does not shift when the
        // spinner comes back.
        progressBar.visibility = View.INVISIBLE
        setSelected(false)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    // Progressbar in indeterminate mode.
    private fun showIndeterminateProgressBar() {
        loadingProgressView.visibility = View.GONE
        titleView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        progressTitle.visibility = View.GONE
    }

    // Progress view once download progress has been reported.
    private fun updateDownloadProgress(progress: Int, progressString: String?) {
        loadingProgressView.visibility = View.VISIBLE
        titleView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        progressTitle.visibility = View.VISIBLE
        updateProgressView(progress, progressString)
    }

    private fun updateProgressView(progress: Int, progressString: String?) {
        // A negative progress value leaves the overlay and text unchanged.
        if (progress >= 0) {
            val layoutParams = loadingProgressView.layoutParams
            // The overlay covers the part not yet downloaded; e.g. a 300px image at 40 gives 300 -
            // 120 = 180px.
            val newWidth = imageView.width - (imageView.width * (progress / 100.0f)).toInt()

            // Layout and text are only updated when the width changes, so a new progressString
            // with the same width is not shown.
            if (newWidth != layoutParams.width) {
                layoutParams.width = newWidth
                layoutParams.height = imageView.height
                loadingProgressView.layoutParams = layoutParams
                // Locale.US keeps the number's digits the same on every device locale.
                progressTitle.text = String.format(Locale.US, "%d%% %s", progress, progressString)
            }
        }
    }
}
