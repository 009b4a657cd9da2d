/*
 * Represents a search value that matches issues whose version field holds only archived versions.
 * filter builds a database query, matchesIssue checks a single loaded issue, and the companion
 * registers or removes the value under its localized keyword in the custom version group.
 */
package jetbrains.charisma.customfields.complex.version.parser

import java.util.Locale

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.version.VersionType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.PropertyEqual
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

class GroupArchivedFieldValue(name: String, description: String, shouldSuggest: Boolean) :
        BaseFieldValue<XdProjectVersion>(null, name, description, 0, shouldSuggest), GroupVersionField {

    override fun filter(prototype: XdCustomFieldPrototype): XdQuery<XdIssue> {
        // Excludes issues with a non-archived version, with no version at all, or with an unset archived flag
        val falseNode = LinksEqualDecorator(prototype.id,
                PropertyEqual(XdProjectVersion::archived.getDBName(), false),
                XdProjectVersion.entityType) or LinkEqual(prototype.id, null)
        val nullNode = LinksEqualDecorator(prototype.id,
                PropertyEqual(XdProjectVersion::archived.getDBName(), null),
                XdProjectVersion.entityType)
        // Subtracting from all issues means one linked version with archived false or null is
        // enough to drop an issue, so mixed archived and unarchived versions do not match.
        return XdIssue.all().exclude(XdIssue.query(falseNode or nullNode))
    }

    override fun matchesIssue(prototype: XdCustomFieldPrototype, issue: XdIssue): Boolean {
        val values = prototype.getValues(issue)
        // The any() guard is needed because all on an empty sequence returns true; without it, an
        // issue with no version would match, unlike filter, which excludes it.
        return values.any() && values.all { (it as XdProjectVersion).archived }
    }

    override fun isUnintersectable(): Boolean =
        true

    companion object {
        fun getArchivedInLocale(locale: Locale) = Localization.archived(locale)

        fun installInLocale(installer: XdEntityKeywordInstaller<in XdProjectVersion,
                BaseFieldValue<XdProjectVersion>>, locale: Locale, shouldSuggest: Boolean) {
            val localizedName = getArchivedInLocale(locale)
            installer.add(VersionType.CUSTOM_VERSION_GROUP, localizedName,
                    GroupArchivedFieldValue(localizedName, Localization.version(locale), shouldSuggest))
        }

        fun uninstallInLocale(installer: XdEntityKeywordInstaller<in XdProjectVersion,
                BaseFieldValue<XdProjectVersion>>, locale: Locale) {
            // The predicate limits removal to GroupArchivedFieldValue entries, so other values
            // registered under the same localized keyword stay installed.
            installer.remove(VersionType.CUSTOM_VERSION_GROUP, getArchivedInLocale(locale),
                    object : IPredicate<BaseFieldValue<XdProjectVersion>> {
                        override fun matches(fieldValue: BaseFieldValue<XdProjectVersion>) = fieldValue is GroupArchivedFieldValue
                    })
        }
    }
}
