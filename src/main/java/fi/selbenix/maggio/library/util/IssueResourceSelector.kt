/*
 * Picks the most preferred variant of each issue while a stream parser reports that issue's
 * variants one by one. Preference is a variant's position in a list built from the context, and
 * names are compared ignoring case. matchedVariantIndex carries the best match across onVariant
 * calls, so reset must run before each new issue. shouldParseVariant lets the parser skip names
 * that are not in the list.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.maggio.library.io.IssuesJsonStreamParser
import fi.selbenix.maggio.library.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

class IssueResourceSelector private constructor(
    private val preferredVariants: Array<String>

) : IssuesJsonStreamParser.VariantSelector {

    /**
     * -1 means no match yet, and 0 is the best possible match, which is why onVariant returns at
     * once.
     */
    private var matchedVariantIndex: Int = -1

    override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
        if (matchedVariantIndex == 0) return
        // Lower index means higher preference; only a better match replaces the current one.
        loop@ for (i in preferredVariants.indices) {
            // With the list [a, b, c] and b already matched (index 1), a reported c stops at i=2
            // without matching, while a reported a matches at i=0 and replaces b.
            if (i > matchedVariantIndex && matchedVariantIndex != -1) break@loop
            if (preferredVariants[i].equals(variant.name, ignoreCase = true)) {
                matchedVariantIndex = i
                // The issue keeps a new Variant built from the reported one.
                issue.variant = RemoteIssue.Variant(variant)
                break@loop
            }
        }
    }

    override fun shouldParseVariant(variantName: String): Boolean {
        return preferredVariants.any { it.equals(variantName, ignoreCase = true) }
    }

    override fun reset() {
        matchedVariantIndex = -1
    }

    companion object {
        @JvmStatic
        fun from(context: Context): IssueResourceSelector {
            val preferredVariants =
                    VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
            return IssueResourceSelector(preferredVariants)
        }
    }
}
