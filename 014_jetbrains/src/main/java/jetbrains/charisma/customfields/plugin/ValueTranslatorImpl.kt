/*
 * Translates one parsed search-query value into a target locale. It branches on the value's
 * runtime type and returns null when no translation applies. Well-known values are recognised in
 * two ways: by comparing text against the default-locale presentation, or by comparing it against
 * the same message key rendered in fromLocale. The matching key or object is then rendered in the
 * target locale. Lookups use the injected supplied fields and localizer together with the global
 * star and localization services.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.complex.common.parser.CustomFieldNode
import jetbrains.charisma.customfields.complex.common.parser.LocalizableBundleCustomFieldValue
import jetbrains.charisma.customfields.complex.group.parser.GroupFieldValue
import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.customfields.complex.version.parser.GroupArchivedFieldValue
import jetbrains.charisma.customfields.complex.version.parser.GroupReleasedFieldValue
import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.predefined.BaseSuppliedField
import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.LinkTypeField
import jetbrains.charisma.links.persistent.LinkTypeFieldNode
import jetbrains.charisma.links.persistent.SuppliedIssueLink
import jetbrains.charisma.parser.filter.TagFieldValue
import jetbrains.charisma.parser.filter.UntaggedFieldValue
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.smartui.parser.filterCreator.IMyFieldValue
import jetbrains.charisma.smartui.parser.search.ValueTranslator
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.l10n.TranslatableEnum
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.Locale

@Component
class ValueTranslatorImpl : ValueTranslator {
    /**
     * Searched both by default-locale field name and by empty-field text; the first match wins in
     * each case.
     */
    @Autowired
    lateinit var baseSuppliedFields: List<BaseSuppliedField>
    @Autowired
    lateinit var localizer: YouTrackLocalizer
    /**
     * The type checks run top to bottom, and the first matching branch returns. A TagFieldValue
     * that is not the star falls through to null.
     */
    override fun translateValue(value: Any, valueNodeIdentifier: String, fromLocale: Locale, locale: Locale, translatableEnums: Iterable<TranslatableEnum>): String? {
        if (value is LocalizableBundleCustomFieldValue<*>) {
            // The stored field name is matched against each enum's default-locale presentation,
            // not against the localized text.
            val identifier = (value.fieldValue as XdLocalizableField).name
            return tryFindTranslationForEnumOrState(identifier, locale, translatableEnums)
        }
        if (value is IMyFieldValue<*>) {
            // Every IMyFieldValue becomes the localized "me" keyword, whatever its content.
            return localizer.getMsgInLocale("youtrack.single_user_field_type.me", locale)
        }
        if (value is CustomFieldNode) {
            val fieldName = value.field.prototype.name
            val suppliedField = getSuppliedFieldByName(fieldName)
            // Only predefined supplied fields get a translated name; for any other custom field
            // this branch returns null.
            if (suppliedField != null) return suppliedField.getFieldName(locale)
            return null
        }
        if (value is GroupFieldValue) {
            val group = value.fieldValue as XdUserGroup
            // All-users is detected by its flag. New-users and reporters are detected by comparing
            // the group name with that key's text in fromLocale, and then that key is returned in
            // the target locale. Any other group yields null.
            return if (group.allUsersGroup) localizer.getMsgInLocale("youtrack.group.all_users_name", locale) else if (group.name.equals(localizer.getMsgInLocale("youtrack.group.new_users_name", fromLocale))) localizer.getMsgInLocale("youtrack.group.new_users_name", locale) else if (group.name.equals(localizer.getMsgInLocale("youtrack.group.reporters_name", fromLocale))) localizer.getMsgInLocale("youtrack.group.reporters_name", locale) else null
        }
        if (value is EmptyCustomFieldValue) {
            // The raw identifier, not the value object, decides which supplied field's empty text
            // is meant.
            return translateEmptyCustomFieldValue(valueNodeIdentifier, locale)
        }
        if (value is GroupStateFieldValue) {
            return if (value.isUnresolved) GroupStateFieldValue.getUnresolvedInLocale(locale) else GroupStateFieldValue.getResolvedInLocale(locale)
        }
        if (value is GroupReleasedFieldValue) {
            return GroupReleasedFieldValue.getReleasedInLocale(locale)
        }
        if (value is GroupArchivedFieldValue) {
            return GroupArchivedFieldValue.getArchivedInLocale(locale)
        }
        if (value is LinkTypeFieldNode) {
            val field = value.field
            return translateIssueLinkType(field, locale)
        }
        if (value is UntaggedFieldValue) {
            // If the identifier equals the no-tag text in fromLocale, the no-tag wording is
            // returned; any other identifier gets the untagged wording.
            return if (localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.no_tag", fromLocale) == valueNodeIdentifier) localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.no_tag", locale) else localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.untagged", locale)
        }
        // The star tag is recognised by a case-insensitive match of the identifier against the
        // star name.
        if (value is TagFieldValue && starService.getStarName().equals(valueNodeIdentifier, ignoreCase = true)) {
            return starService.getStarNameInLocale(locale)
        }
        return null
    }
    private fun translateEmptyCustomFieldValue(value: String, locale: Locale): String? {
        // The comparison ignores case, so an identifier written in any casing still finds its
        // supplied field.
        val field = baseSuppliedFields.firstOrNull({ base -> value.equals(base.emptyFieldText, ignoreCase = true) })
        return field?.getEmptyFieldTextInLocale(locale)
    }
    private fun tryFindTranslationForEnumOrState(enumValue: String?, locale: Locale, translatableEnums: Iterable<TranslatableEnum>): String? {
        // The first enum whose default-locale presentation matches, ignoring case, is rendered in
        // the target locale; with no match the result is null.
        val te = translatableEnums.firstOrNull({ te -> te.presentation(LocaleUtil.DEFAULT_LOCALE).equals(enumValue!!, ignoreCase = true) })
        return if (te != null) te.presentation(locale) else null
    }
    private fun translateIssueLinkType(link: LinkTypeField, locale: Locale): String? {
        val prototype: XdIssueLinkPrototype = link.link.getPrototype().toXd()
        if (prototype.isTranslatable) {
            // Any direction other than INWARD is treated as outward, so both the source-to-target
            // and the target-to-source wording can be produced.
            val outward = link.link.getDirection() !== LinkDirection.INWARD
            // In the default locale the prototype's stored texts are used as they are. Otherwise
            // the texts are looked up from SuppliedIssueLink by prototype name.
            if (localizationService.isDefaultLocale(locale)) {
                return if (outward) prototype.sourceToTarget else prototype.targetToSource
            }
            val linkPrototypeMessages = SuppliedIssueLink.getByName(prototype.name)
            return if (outward) linkPrototypeMessages.getSourceToTarget(locale) else linkPrototypeMessages.getTargetToSource(locale)
        }
        // Link types that are not marked translatable return null.
        return null
    }
    private fun getSuppliedFieldByName(fieldName: String): BaseSuppliedField? {
        // Unlike the empty-text lookup, this comparison is exact and case-sensitive against the
        // default-locale name.
        return baseSuppliedFields.firstOrNull({ base -> base.getFieldName(LocaleUtil.DEFAULT_LOCALE) == fieldName })
    }
}
