/*
 * Replaces each listed date format name with its paired variant. The change is made in user
 * profiles and in the application default. Profiles are rewritten in limited chunks through
 * doUnit.
 */
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList

open class RefactoringMergeDateFormats : XdRefactoring() {

    override fun apply(meta: XdApplicationMetaData) {
        // Pairs are processed one at a time, and all matching profiles for a pair are handled
        // before its default check.
        formats.forEach { fromFormat, toFormat ->
            doUnit("%d profiles processed for $fromFormat") { limit ->
                val profiles = XdUserProfile
                    .query(XdUserProfile::dateFieldFormatName eq fromFormat)
                    .take(limit)
                    .toList()

                profiles.forEach { profile ->
                    profile.dateFieldFormatName = toFormat
                }

                // Returns how many profiles this chunk rewrote, which is zero once none remain.
                profiles.size
            }

            // Example: a default of "youtrack.datefieldformat.medium" becomes
            // "youtrack.datefieldformat.medium_with_24h".
            if (meta.defaultDateFieldFormat == fromFormat) {
                meta.defaultDateFieldFormat = toFormat
            }
        }

        markApplied()
    }

    companion object {
        /**
         * Keys are matched by exact string equality against stored format names.
         */
        val formats = mapOf(
            "youtrack.datefieldformat.short_dayfirst" to "youtrack.datefieldformat.short_dayfirst_with_time",
            "youtrack.datefieldfromat.short_monthfirst" to "youtrack.datefieldfromat.short_monthfirst_with_time",
            "youtrack.datefieldformat.medium" to "youtrack.datefieldformat.medium_with_24h",
            "youtrack.datefieldformat.long" to "youtrack.datefieldformat.long_with_24h",
            "youtrack.datefieldformat.iso_format" to "youtrack.datefieldformat.iso_format_with_time"
        )
    }
}
