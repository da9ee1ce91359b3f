/*
 * Shows bookmarks in a RecyclerView using the issue grid item layout and IssueViewHolder.
 * setBookmarks replaces the list and redraws every row. A null list shows no rows. Selection is
 * asked per position from an optional delegate.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.bookmarks.Bookmark

class BookmarksAdapter(private val context: Context, private val selectionDelegate: IssuesAdapter.SelectionDelegate? = null) : RecyclerView.Adapter<IssueViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Stays null until setBookmarks is called, so the count is zero.
     */
    private var bookmarks: List<Bookmark>? = null

    fun setBookmarks(bookmarks: List<Bookmark>?) {
        this.bookmarks = bookmarks
        notifyDataSetChanged()
    }

    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    override fun getItemCount() = bookmarks?.size ?: 0

    /**
     * The cover URL is scaled and cropped to a size derived from minimumPlaceholderImageSize, and
     * placeholders show while it loads.
     */
    override fun onBindViewHolder(holder: IssueViewHolder, position: Int) {
        bookmarks?.get(position)?.also { bookmark ->
            holder.imageView.run {
                val maximumSize = maximumSizeForCoverThumbnail(context, minimumPlaceholderImageSize)
                val imageUrl = getScaledCoverUrl(bookmark.thumbnailUrl.toString(), maximumSize, ScaledImageMode.CROP)
                loadImageWithPlaceholders(resources, imageUrl, maximumSize, this)
            }
            holder.setTitle(bookmark.description)
            // With no delegate, every row is drawn unselected.
            val isSelected = selectionDelegate?.isSelected(position)?.let { it }
                ?: false
            holder.setSelected(isSelected)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        IssueViewHolder(inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false), false)
}
