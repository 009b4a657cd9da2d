/*
 * Implements the predefined "has attachment" search keyword, which applies only under the
 * predefinedFieldCustom field. For bulk search, filter returns the stored query of issues with
 * attachments. For a single issue, matchesIssue checks that issue's attachments link. Both return
 * null for any other field. The companion holds the keyword text, which the installer also uses.
 */
package jetbrains.youtrack.persistent.filter

import jetbrains.charisma.keyword.predefinedFieldCustom
import jetbrains.charisma.parser.filter.AbstractPredefinedFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.toXd

class HasAttachmentFieldValue(matchingStart: Int) :
    BaseFieldValue<Entity>(null, HAS_ATTACHMENT, localizer.localizedMsgInServerLocale("HasAttachmentFieldValue.Issues_with_attachments"), matchingStart),
    AbstractPredefinedFieldValue {
    override fun getAloneField(): IField? {
        return predefinedFieldCustom
    }

    /**
     * Accepts only the custom predefined field, and refuses it even for that field while the
     * activity is SUGGESTING_QUERY.
     */
    override fun acceptsPredefinedField(context: IContext?, activity: IContext.Activity?, projects: Iterable<Entity>?, field: IField?) =
        field == predefinedFieldCustom && activity != IContext.Activity.SUGGESTING_QUERY

    override fun filter(filterGroup: IField, context: IContext, me: Entity): Iterable<Entity>? {
        return if (filterGroup == predefinedFieldCustom) {
            issuesWithAttachments.entityIterable
        } else {
            null
        }
    }

    override fun matchesIssue(
        it: Entity,
        filterGroup: IField,
        context: IContext,
        me: Entity): Boolean? {

        return if (filterGroup == predefinedFieldCustom) {
            // Converts the raw entity to an issue and tests its attachments link, matching the
            // issuesWithAttachments query so both paths agree.
            it.toXd<XdIssue>().attachments.isNotEmpty
        } else {
            null
        }
    }

    companion object {
        internal val HAS_ATTACHMENT = "has attachment"
        /**
         * Looks the keyword up under the same "CUSTOM" key that the installer registers it with.
         */
        fun findKeyWord(keyWordBundle: IPrefixTrees): IFieldValue<*>? =
            FieldValueUtil.findKeyWord(keyWordBundle, HasAttachmentFieldValue::class.java, HAS_ATTACHMENT, "CUSTOM", null)
    }
}
