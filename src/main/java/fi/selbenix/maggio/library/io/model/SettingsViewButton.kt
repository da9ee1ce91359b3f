/*
 * Plain data holder for one settings button's title, type and URL.
 */
package fi.selbenix.maggio.library.io.model

data class SettingsViewButton(val title: String,
                              val type: String,
                              val url: String)
