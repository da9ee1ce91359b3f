/*
 * Null-safe emptiness check for strings, exposed to Java as StringUtils.
 */
@file:JvmName("StringUtils")

package fi.selbenix.maggio.library.util

fun isNullOrEmpty(string: String?): Boolean = string == null || string.isEmpty()
