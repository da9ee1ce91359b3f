/*
 * Shows one grid cell per springboard tab, each filled by a loaded issue, and reports taps on a
 * cell to the host activity as that tab's identifier. The tabs and the position come in through
 * the arguments set by newInstance, and onCreate reads them. onCreate also builds a
 * MultiProductLoader for every product tag of every tab. The loader is refreshed when the view is
 * created and on resume, and paused on pause. onIssuesLoaded keeps the first issue for each tab
 * and gives that list to the adapter and to the click handler. onAttach requires the activity to
 * implement SpringboardCallbacks.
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
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration

private const val ISSUES_LOADER_ID = 2

private const val KEY_PRODUCTS = "products"

private const val KEY_POSITION = "position"

class SpringboardFragment :
        Fragment(),
        IssueLoader.IssueLoaderListener,
        ItemRecyclerGridClickListener.OnItemRecyclerGridClickListener,
        TabConfigEquality {
    private lateinit var gridView: RecyclerView
    private lateinit var layoutManager: DynamicColumnsGridLayoutManager
    private lateinit var issuesAdapter: IssuesAdapter
    private lateinit var issuesLoader: MultiProductLoader
    /**
     * Holds the filtered list, with at most one issue per tab, in tab order. It stays null until
     * the first load, so taps before then are ignored.
     */
    private var issues: List<DatabaseIssue>? = null
    private lateinit var springboardTabs: Array<SpringboardTab>
    private var springboardCallbacks: SpringboardCallbacks? = null
    private var _position: Int = 0
    override val position: Int
        get() = _position

    companion object {
        @JvmStatic
        fun newInstance(products: Array<SpringboardTab>, position: Int): SpringboardFragment {
            return SpringboardFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(KEY_PRODUCTS, SpringboardTabsInfo(productTags = products))
                    putInt(KEY_POSITION, position)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requires the fragment to be built through newInstance; without these arguments the `!!`
        // or the cast throws.
        springboardTabs = (arguments!!.getSerializable(KEY_PRODUCTS) as SpringboardTabsInfo).productTags
        _position = arguments!!.getInt(KEY_POSITION)
        issuesAdapter = IssuesAdapter(requireContext(), null, true)

        issuesLoader = MultiProductLoader(
                requireContext(),
                this,
                loaderManager,
                allProductTagsFromSpringboardTabs(springboardTabs),
                ISSUES_LOADER_ID
        )
        issuesLoader.setListener(this)
        super.onCreate(savedInstanceState)
    }

    private fun allProductTagsFromSpringboardTabs(
            springboardTabs: Array<SpringboardTab>
    ): Array<String> {
        val productTags = mutableListOf<String>()
        // Flattens the tab tags in order, keeping duplicates. For example, tabs {a,b} and {c} give
        // [a,b,c].
        springboardTabs.forEach { productTags.addAll(it.productTags) }
        return productTags.toTypedArray()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_springboard_tabs, container, false)

        gridView = view.findViewById<RecyclerView>(R.id.m_springboard_grid)!!
        gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
        gridView.adapter = issuesAdapter
        gridView.addOnItemTouchListener(ItemRecyclerGridClickListener(context, this, null))
        layoutManager = DynamicColumnsGridLayoutManager(context)
        // Every item spans one column, so each tab takes exactly one cell.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }
        gridView.layoutManager = layoutManager

        // Refresh starts here and not in onCreate because onIssuesLoaded uses layoutManager, which
        // is only initialised above.
        issuesLoader.refresh()

        return view
    }

    override fun onResume() {
        super.onResume()
        issuesLoader.resume()
        // The loader is resumed before it is refreshed, so the first display requests a refresh
        // both here and in onCreateView.
        issuesLoader.refresh()
    }

    override fun onPause() {
        super.onPause()
        issuesLoader.pause()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Fails fast at attach time rather than when the first tap arrives.
        if (activity !is SpringboardCallbacks) {
            throw IllegalStateException(
                    "$this.activity does not " +
                            "implement ${SpringboardCallbacks::class}"
            )
        }
        springboardCallbacks = activity as SpringboardCallbacks
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a tap after detach reaches no activity, through the safe call in
        // onItemGridClick.
        springboardCallbacks = null
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<DatabaseIssue>) {
        // The column width is computed from all loaded issues, not only from the filtered ones.
        layoutManager.maxColumnWidth = ProductsFragment.calculateMaximumColumnWidth(context, issues)
        // Each tab is represented by the first loaded issue that matches one of its product tags.
        val filteredIssues = mutableListOf<DatabaseIssue>()
        // Tabs with no matching issue get no cell. For example, issues tagged [x,a,c] and tabs
        // A{a,b}, B{c}, C{z} give [issue a, issue c], so grid positions need not equal tab
        // indices.
        for (tab in springboardTabs) {
            val issue = issues.firstOrNull { tab.productTags.contains(it.productTag) }
            issue?.let { filteredIssues.add(it) }
        }
        issuesAdapter.setIssues(filteredIssues)
        this.issues = filteredIssues
    }

    override fun onItemGridClick(view: View?, position: Int) {
        // The position indexes the filtered list, not springboardTabs.
        val productTag = issues?.get(position)?.productTag ?: return
        // If several tabs share the tag, the earliest tab wins.
        val springboardTab = springboardTabs.first {
            it.productTags.contains(productTag)
        }
        springboardCallbacks?.onSpringboardIssueSelected(springboardTab.identifier)
    }

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val tabNames = springboardTabs.map { it.identifier }.toTypedArray()
        // Compares identifiers in order. A configuration with no springboard tabs never matches.
        return tabConfiguration.springboardTabs?.contentEquals(tabNames) ?: false
    }
}
