/*
 * Binds a list of DatabaseIssue entries to IssueViewHolders, and can use one supplied
 * LatestIssueView as position 0. The header does not add a row; it shows issue 0, so the item
 * count always equals the list size. Grid cells load a cover scaled to the thumbnail width, set
 * the title and uri, and ask the optional delegate whether the cell is selected.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.ui.view.LatestIssueView
import fi.selbenix.richiekit.IntSize

/**
 * View type for the shared LatestIssueView at position 0.
 */
private const val ITEM_VIEW_TYPE_HEADER = 0
private const val ITEM_VIEW_TYPE_ISSUE = 1

/**
 * Adapter that represents the issues in the [RecyclerView]
 */
class IssuesAdapter @JvmOverloads constructor(
        private val context: Context,
        private val latestIssueView: LatestIssueView?,
        private val hideInfoArea: Boolean = false,
        private val selectionDelegate: IssuesAdapter.SelectionDelegate? = null): RecyclerView.Adapter<IssueViewHolder>() {
    /**
     * Null means no data, which getItemCount reports as zero items.
     */
    private var issues: List<DatabaseIssue>? = null
    private val inflater: LayoutInflater

    /**
     * Position 0 is the header only when a header view was supplied.
     */
    fun isLatestIssueView(position: Int): Boolean = this.latestIssueView != null && position == 0

    init {
        this.inflater = LayoutInflater.from(this.context)
    }

    fun setIssues(issues: List<DatabaseIssue>?) {
        this.issues = issues
        // Rebinds every visible row, since no finer change is reported.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if (isLatestIssueView(position)) {
            ITEM_VIEW_TYPE_HEADER
        } else {
            ITEM_VIEW_TYPE_ISSUE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueViewHolder {
        val view: View
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            // The header view may still be attached to an earlier parent; detach it before placing it in a holder.
            view = latestIssueView as View
            // The same header instance is reused for every header holder, so it must leave its old
            // parent first.
            val currentParent = view.parent as ViewGroup?
            currentParent?.removeView(view)
        } else {
            view = this.inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
        }
        return IssueViewHolder(view, hideInfoArea)
    }

    override fun onBindViewHolder(holder: IssueViewHolder, position: Int) {
        // With no list bound, the holder is left as it was.
        val issue = issues?.get(position) ?: return

        if (isLatestIssueView(position)) {
            val latestView = holder.itemView as LatestIssueView
            latestView.setIssue(issue)
            holder.issueUri = issue.uri
        } else {
            val imageView = holder.imageView
            val context = imageView.context
            // A missing cover size falls back to 0x0 before scaling.
            val maximumCoverSize = maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0))
            val coverUrl = issue.coverImageUrl

            if (coverUrl != null) {
                // Scaled URLs are cached per source URL, size and mode.
                val url = getScaledCoverUrl(coverUrl, maximumCoverSize, ScaledImageMode.STRETCH)
                val resources = imageView.resources
                loadImageWithPlaceholders(resources, url, maximumCoverSize, imageView)
            }

            val name = issue.name
            holder.setTitle(name)
            holder.issueUri = issue.uri
            // Without a delegate, every cell is shown as not selected.
            holder.setSelected(selectionDelegate?.isSelected(position) ?: false)
        }
    }

    override fun getItemCount(): Int {
        return issues?.size ?: 0
    }

    /**
     * Lets the owner decide per position whether a grid cell shows its selection overlay.
     */
    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }
}
