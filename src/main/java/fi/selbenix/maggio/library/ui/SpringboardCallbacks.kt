/*
 * Callback reporting a springboard issue selection, given as a string.
 */
package fi.selbenix.maggio.library.ui

interface SpringboardCallbacks {

    fun onSpringboardIssueSelected(issue: String)
}
