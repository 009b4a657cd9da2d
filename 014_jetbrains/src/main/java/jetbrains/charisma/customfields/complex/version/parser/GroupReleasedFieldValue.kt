/*
 * Defines the search keyword for version fields that selects issues with at least one released
 * version. It provides a database query for search and a per-issue check for matching. The query
 * keeps every issue linked through this field to any version whose released flag is true. The
 * in-memory check uses any to follow the same rule. The companion object adds and removes the
 * keyword under its localized word in the custom version group of a keyword installer.
 */
package jetbrains.charisma.customfields.complex.version.parser

import java.util.Locale

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.version.VersionType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.PropertyEqual
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

class GroupReleasedFieldValue(name: String, description: String, shouldSuggest: Boolean) :
        BaseFieldValue<XdProjectVersion>(null, name, description, 0, shouldSuggest), GroupVersionField {
    override fun isUnintersectable(): Boolean =
        true

    override fun filter(prototype: XdCustomFieldPrototype): XdQuery<XdIssue> {
        // The decorator follows the link named by the prototype id, so the same keyword searches
        // whichever version field it is applied to. An issue with v1 unreleased and v2 released
        // matches through v2.
        val linksEqualDecorator = LinksEqualDecorator(prototype.id,
                PropertyEqual(XdProjectVersion::released.getDBName(), true),
                XdProjectVersion.entityType)
        return XdIssue.query(linksEqualDecorator)
    }

    override fun matchesIssue(prototype: XdCustomFieldPrototype, issue: XdIssue): Boolean {
        // any returns false for an empty value list, so an issue with no version never matches, in
        // line with the query.
        return prototype.getValues(issue).any { (it as XdProjectVersion).released }
    }

    companion object {
        fun getReleasedInLocale(locale: Locale) = Localization.released(locale)

        fun installInLocale(installer: XdEntityKeywordInstaller<in XdProjectVersion,
                BaseFieldValue<XdProjectVersion>>, locale: Locale, shouldSuggest: Boolean) {
            val localizedName = getReleasedInLocale(locale)
            // The localized word is both the registered keyword and the shown name, and the
            // localized word for version is the description.
            installer.add(VersionType.CUSTOM_VERSION_GROUP, localizedName,
                    GroupReleasedFieldValue(localizedName, Localization.version(locale), shouldSuggest))
        }

        fun uninstallInLocale(installer: XdEntityKeywordInstaller<in XdProjectVersion,
                BaseFieldValue<XdProjectVersion>>, locale: Locale) {
            // Removal relies on the same localized word and on a type test against this class.
            installer.remove(VersionType.CUSTOM_VERSION_GROUP, getReleasedInLocale(locale),
                    object : IPredicate<BaseFieldValue<XdProjectVersion>> {
                        override fun matches(fieldValue: BaseFieldValue<XdProjectVersion>) = fieldValue is GroupReleasedFieldValue
                    })
        }
    }
}
