package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A page made for a configured tab: its position among the tabs, and whether a tab configuration
 * still describes it. LibraryPageAdapter keeps or drops the page by these.
 */
interface TabConfigEquality {
    val position: Int

    fun matches(tabConfiguration: TabConfiguration): Boolean
}
