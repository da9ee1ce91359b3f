/*
 * Gson-mapped settings configuration whose optional extra groups come from the JSON key
 * extra_groups; equality and hashing go by array contents.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import java.util.Arrays

data class SettingsViewConfiguration(
    @SerializedName("extra_groups")
    val extraGroups: kotlin.Array<fi.selbenix.maggio.library.io.model.SettingsViewGroup>?) {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsViewConfiguration

        return Arrays.equals(extraGroups, other.extraGroups)
    }

    override fun hashCode(): Int {
        // Arrays.equals treats two null arrays as equal, so null must hash to 0 to stay
        // consistent.
        return if (extraGroups != null) Arrays.hashCode(extraGroups) else 0
    }
}
