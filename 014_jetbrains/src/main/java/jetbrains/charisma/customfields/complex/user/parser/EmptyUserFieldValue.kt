/*
 * Represents the "no user" value in user-field search queries, such as asking for issues with no
 * voters. For the by, updated-by and commented-by fields, filter returns an empty query and
 * matchesIssue returns false, so it matches nothing. For voted-by it selects issues whose voters
 * link is empty. For any other field both return null. Display name and categorized synonym fall
 * back to the base class unless voted-by or a constructor-supplied synonym applies.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.keyword.predefinedFieldBy
import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.keyword.predefinedFieldUpdatedBy
import jetbrains.charisma.keyword.predefinedFieldVotedBy
import jetbrains.charisma.parser.filter.AbstractPredefinedFieldValue
import jetbrains.charisma.parser.filter.BaseEmptyFieldValue
import jetbrains.charisma.service.userService
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class EmptyUserFieldValue(keyword: String, private val categorizedSynonymValue: EmptyUserFieldValue?, val specialField: IField?) : BaseEmptyFieldValue<XdUser>(keyword, noUserDescription), AbstractPredefinedFieldValue {

    override fun getDisplayName(filterGroup: IField): String {
        // Voted-by shows the unvoted label instead of the generic no-user text.
        if (predefinedFieldVotedBy == filterGroup) {
            return unvotedName
        }
        return super.getDisplayName(filterGroup)
    }

    /**
     * Without a special field, voted-by is the field this value stands alone for.
     */
    override fun getAloneField(): IField? = specialField ?: predefinedFieldVotedBy

    override fun acceptsPredefinedField(context: IContext, activity: IContext.Activity, projects: Iterable<Entity>?, field: IField): Boolean {
        if (!userService.isAcceptableField(field)) {
            return false
        }
        // Fields the user service rejects never accept this value. Accepted fields take it, except
        // while a query is being suggested, when only the special field does.
        return field == specialField || activity != IContext.Activity.SUGGESTING_QUERY
    }

    override fun filter(filterGroup: IField, context: IContext, me: Entity): Iterable<Entity>? = when (filterGroup) {
        predefinedFieldBy, predefinedFieldUpdatedBy -> XdIssue.emptyQuery()
        // issues that have no voters at all
        predefinedFieldVotedBy -> XdIssue.query(LinkEqual(XdIssue::voters.getDBName(XdIssue::class.entityType), null))
        predefinedFieldCommentedBy -> XdIssue.emptyQuery()
        else -> null
    }?.entityIterable

    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity) = when (filterGroup) {
        predefinedFieldBy -> false
        predefinedFieldUpdatedBy -> false
        // This is the in-memory counterpart of the voters filter: it tests the issue's vote count.
        predefinedFieldVotedBy -> it.toXd<XdIssue>().votes == 0
        predefinedFieldCommentedBy -> false
        else -> null
    }

    override fun getCategorizedSynonym(): BaseFieldValue<*> {
        // A synonym given to the constructor replaces the base-class synonym.
        if (categorizedSynonymValue != null) return categorizedSynonymValue
        return super.getCategorizedSynonym()
    }

    companion object {
        /**
         * Finds this value's keyword in the prefix trees by class, no-user description and the
         * USER category.
         */
        fun findKeyWord(keyWordBundle: IPrefixTrees): IFieldValue<*>? {
            return FieldValueUtil.findKeyWord(keyWordBundle, EmptyUserFieldValue::class.java, noUserDescription, "USER", null)
        }

        /**
         * These are getters, so the localized text is fetched each time it is read.
         */
        val noUserDescription: String get() = Localization.noUserDescription()
        val unvotedName: String get() = Localization.unvotedDescription()
    }
}
