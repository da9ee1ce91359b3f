/*
 * Settings group holding a button array and an optional title; equality compares buttons element
 * by element and then titles.
 */
package fi.selbenix.maggio.library.io.model

import java.util.Arrays

data class SettingsViewGroup(val buttons: Array<SettingsViewButton>,
                             val title: String?) {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsViewGroup

        if (!Arrays.equals(buttons, other.buttons)) return false
        return title == other.title
    }

    override fun hashCode(): Int {
        var result = Arrays.hashCode(buttons)
        // The usual 31-multiplier combination; a null title contributes 0.
        result = 31 * result + (title?.hashCode() ?: 0)
        return result
    }
}
