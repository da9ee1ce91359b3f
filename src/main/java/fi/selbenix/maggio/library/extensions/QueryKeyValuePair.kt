/*
 * Holds one parsed query parameter; the value is null when absent.
 */
package fi.selbenix.maggio.library.extensions

data class QueryKeyValuePair(val key: String, val value: String?)
