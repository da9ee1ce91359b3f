/*
 * Shows the user's bookmarks in a grid and lets them open one or delete several. Bookmarks come
 * from the shared provider: onCreateView starts a load and shows the provider's lastBookmarks at
 * once. Each load callback replaces the held list, refreshes the adapter and toggles the empty
 * message. A click either opens the bookmark through the host's IssueCallbacks or, while the
 * delete toolbar has deletion mode active, toggles that position in a selection set that the
 * adapter reads back through isSelected. Deleting sends one removal per selected bookmark to the
 * provider and reloads after each success.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log

class BookmarksFragment : Fragment(),
    DeleteItemsToolbar.Listener,
    IssuesAdapter.SelectionDelegate,
    ItemRecyclerGridClickListener.OnItemRecyclerGridClickListener {
    private lateinit var gridView: RecyclerView
    private lateinit var emptyText: TextView

    private lateinit var bookmarksProvider: BookmarksProvider
    private lateinit var bookmarksAdapter: BookmarksAdapter
    private lateinit var userProfile: UserProfile

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // issueCallback is set only when the host implements IssueCallbacks, and it is the only
        // route by which a clicked bookmark is opened.
        if (context is IssueCallbacks) issueCallback = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bookmarksAdapter = BookmarksAdapter(requireContext(), this)
        val bookmarksProvider = BookmarksProviderHolder.bookmarksProvider()
        // A missing provider is only logged here, and the lateinit field is then left unassigned.
        if (bookmarksProvider != null) this.bookmarksProvider = bookmarksProvider
        else Log.error("BookmarksFragment instantiated without a configured bookmarks provider instance")
        // A null UserProfile stops creation with IllegalStateException, because loadBookmarks
        // checks authentication on it.
        userProfile = UserProfile.newInstance(context)
            ?: throw IllegalStateException("UserProfile returned null")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the framework attaches the returned view itself.
        val bookmarksView = inflater.inflate(R.layout.m_fragment_bookmarks, container, false)
        if (bookmarksView == null) {
            return null
        }
        gridView = bookmarksView.findViewById(R.id.m_grid)!!
        gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
        gridView.adapter = bookmarksAdapter
        gridView.addOnItemTouchListener(
            ItemRecyclerGridClickListener(context, this, null)
        )
        emptyText = bookmarksView.findViewById(android.R.id.empty)!!
        emptyText.text = localeContext.getString(R.string.ui_bookmarks_empty_msg)
        layoutManager = DynamicColumnsGridLayoutManager(context)
        // Caps each column at 200dp converted to pixels, for example 400px at density 2; the
        // layout manager derives the number of columns from that width.
        layoutManager.setMaxColumnWidth(Helpers.convertDpToPixels(context, 200F).toInt())
        // Every item spans exactly one column, so the grid stays uniform.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = 1
        }
        gridView.layoutManager = layoutManager

        // Starts a load and then shows the provider's lastBookmarks directly. The load callback
        // replaces both the list and the adapter contents when it fires.
        loadBookmarks()
        bookmarks = bookmarksProvider.lastBookmarks
        bookmarksAdapter.setBookmarks(bookmarks)
        updateNoBookmarksMessage(bookmarks)

        deleteItemsToolbar = DeleteItemsToolbar(
            bookmarksView.findViewById(R.id.m_delete_items_toolbar),
            bookmarksView.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
            bookmarksView.findViewById(R.id.m_toolbar_delete_items_edit_active),
            localeContext.getString(R.string.ui_delete_bookmarks),
            this
        )
        // Bookmarks offer no select-all, which matches the empty onSelectButton.
        deleteItemsToolbar.setSelectAllEnabled(false)
        return bookmarksView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The isResumed check ensures that onCreateView has already set emptyText and the adapter
        // before loadBookmarks touches them.
        if (isVisibleToUser && isResumed) {
            loadBookmarks()
        }
    }

    //region Grid layout

    private lateinit var layoutManager: DynamicColumnsGridLayoutManager

    //endregion

    //region Bookmarks

    private var bookmarks: List<Bookmark>? = null
    /**
     * Captured at construction and used for the localized empty message and the toolbar label.
     */
    private val localeContext = LocaleContextHolder.getLocaleContext()

    private fun loadBookmarks() {
        // For a signed-out user the provider is not queried; the grid is cleared and the empty
        // message is shown.
        if (userProfile.isAuthenticated) {
            bookmarksProvider.load {
                bookmarks = it
                bookmarksAdapter.setBookmarks(bookmarks)
                updateNoBookmarksMessage(bookmarks)
            }
        } else {
            bookmarks = null
            bookmarksAdapter.setBookmarks(bookmarks)
            emptyText.visibility = View.VISIBLE
        }
    }

    private fun updateNoBookmarksMessage(bookmarks: List<Bookmark>?) {
        // A null list (signed out or not yet loaded) and an empty list both show the message.
        if (bookmarks.isNullOrEmpty()) {
            emptyText.visibility = View.VISIBLE
        } else {
            emptyText.visibility = View.GONE
        }
    }

    //endregion

    //region Selection

    private lateinit var issueCallback: IssueCallbacks

    override fun onItemGridClick(view: View?, position: Int) {
        // Clicks that arrive before any list is held are ignored. position indexes this list,
        // which is the same list given to the adapter.
        val bookmarks = this.bookmarks ?: return
        // In deletion mode a click toggles the position: a first click on 3 adds it and a second
        // click removes it. updateViews then redraws the grid so that isSelected reflects the
        // change.
        if (inDeleteMode) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position)
            } else {
                selectedPositions.add(position)
            }
            updateViews()
        } else {
            issueCallback.onBookmarkSelected(
                bookmarks[position].issueUuid, bookmarks[position].pageNumber
            )
        }
    }

    override fun isSelected(position: Int): Boolean {
        return selectedPositions.contains(position)
    }

    //endregion

    //region Deletion mode and properties

    private var inDeleteMode: Boolean = false
    /**
     * Holds indexes into the current bookmarks list, not bookmark identities.
     */
    private val selectedPositions = HashSet<Int>()
    private lateinit var deleteItemsToolbar: DeleteItemsToolbar

    private fun updateViews() {
        // Tells the toolbar whether anything is selected, then rebinds the whole adapter to redraw
        // selection marks.
        deleteItemsToolbar.update(selectedPositions.isNotEmpty())
        bookmarksAdapter.notifyDataSetChanged()
    }

    private fun deleteSelectedItems() {
        val bookmarks = this.bookmarks ?: return
        // Sends one removal request per selected position, each resolved against the list held
        // when deletion started. Each successful callback triggers a fresh load and a view update,
        // and each failure shows a toast.
        for (position in selectedPositions) {
            val bookmark = bookmarks[position]
            bookmarksProvider.removeBookmark(
                bookmark.pageNumber, bookmark.issueUuid,
                object : BookmarksGateway.BookmarksGatewayCallback {
                    override fun onRequestFinished(success: Boolean) {
                        if (success) {
                            loadBookmarks()
                            updateViews()
                        } else {
                            Toast.makeText(
                                context,
                                resources.getString(fi.selbenix.maggio.R.string.ui_error_removing_bookmark),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            )
        }
        // Shows the provider's lastBookmarks immediately, without waiting for the removal
        // callbacks.
        bookmarksAdapter.setBookmarks(bookmarksProvider.lastBookmarks)
    }

    override fun onItemDeletionModeActivated() {
        inDeleteMode = true
        // The selection starts empty each time deletion mode is entered.
        selectedPositions.clear()
    }

    override fun onDeleteButton() {
        deleteSelectedItems()
    }

    override fun onSelectButton() {
        // Select all is disabled for bookmarks
    }

    override fun onDone() {
        inDeleteMode = false
        // Leaving deletion mode drops all selections and redraws, so no item stays marked.
        selectedPositions.clear()
        updateViews()
    }

    override fun viewContainsItems(): Boolean {
        // Reports whether the adapter currently holds any items at all.
        return bookmarksAdapter.itemCount > 0
    }

    //endregion

    companion object {
        @JvmStatic
        fun newInstance(): BookmarksFragment {
            // The arguments bundle is empty, since the fragment takes its data from the provider
            // holder and UserProfile.
            val arguments = Bundle()
            val fragment = BookmarksFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
