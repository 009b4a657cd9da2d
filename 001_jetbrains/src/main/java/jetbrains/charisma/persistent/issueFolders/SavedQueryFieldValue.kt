/*
 * Lets a search name a saved query as a value, so that the saved query's own issues become a
 * filter inside another search. The saved query counts only for the saved-query and context-folder
 * fields. It is evaluated in one of two ways: filter() asks the saved query's ordered-issues
 * provider for the whole set, and matchesIssue() parses the saved query's text again and tests a
 * single issue. Both push the saved query's entity onto the context's enclosing-folder stack
 * before they evaluate and pop it afterwards. When that entity is already enclosing, they give an
 * empty or false result, so a saved query is never evaluated inside itself.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.persistent.IssueFolderFieldValue
import jetbrains.charisma.persistent.SavedQueryOrderedIssuesProvider
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue
import jetbrains.charisma.smartui.watchFolder.ISavedQueryFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdSavedQuery

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.emptyQuery

import jetbrains.charisma.keyword.predefinedFieldContextFolder
import jetbrains.charisma.keyword.predefinedFieldSavedQuery

class SavedQueryFieldValue(savedQuery: XdSavedQuery, matchingStart: Int) :
        BaseFieldValue<XdSavedQuery>(savedQuery, savedQuery.name, predefinedFieldSavedQuery.presentation, matchingStart), PredefinedFieldValue, IssueFolderFieldValue, ISavedQueryFieldValue {
    /**
     * Offered only if the saved query is not already an enclosing folder and the user can read it.
     * A hidden saved query is still accepted while a query is being parsed, but it is rejected in
     * every other activity.
     */
    override fun matchesContext(context: IContext): Boolean {
        val request = this.fieldValue
        return (!context.isEncloseByIssueFolder(request.entity) && request.isAccessible(Operation.READ) &&
                (context.currentActivity == IContext.Activity.PARSING_QUERY || !request.hidden))
    }

    override val folder: Entity
        get() = this.fieldValue.entity

    override fun getHeavyRequestMessage(filterGroup: IField): String? {
        return null
    }

    override fun getAloneField(): IField? {
        return predefinedFieldSavedQuery
    }

    /**
     * Ignores the context, activity and projects and decides by the field alone.
     */
    override fun acceptsPredefinedField(context: IContext?, activity: IContext.Activity?, projects: Iterable<Entity>?, field: IField): Boolean {
        return matchesField(field)
    }

    private fun matchesField(field: IField): Boolean {
        return field == predefinedFieldSavedQuery || field == predefinedFieldContextFolder
    }


    /**
     * Gives null for any field other than saved query or context folder, so this value adds no
     * issue set for that field.
     */
    override fun filter(filterGroup: IField, context: IContext, me: Entity): Iterable<Entity>? {
        if (matchesField(filterGroup)) {
            val fieldValue = this.fieldValue
            val issues: XdQuery<XdIssue>

            // Re-entry gives an empty query rather than evaluating again. For example, a saved
            // query whose text names itself gets back no issues from the inner reference.
            if (!context.isEncloseByIssueFolder(fieldValue.entity)) {
                context.pushEnclosingIssueFolder(fieldValue.entity)
                issues = SavedQueryOrderedIssuesProvider(fieldValue.entity)
                        .getIssues(me, context, false, false).asQuery(XdIssue)
                context.popEnclosingIssueFolder(fieldValue.entity)
            } else {
                issues = XdIssue.emptyQuery()
            }
            return issues.entityIterable
        }
        return null
    }

    /**
     * Gives null for fields this value does not handle, and false when the saved query is already
     * enclosing.
     */
    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity): Boolean? {
        if (matchesField(filterGroup)) {
            var matches = false
            val savedQuery = fieldValue
            if (!context.isEncloseByIssueFolder(savedQuery.entity)) {
                context.pushEnclosingIssueFolder(savedQuery.entity)

                // The text is parsed again on every call, so the test always reflects the saved
                // query's current text.
                val node = parser.parse(null, savedQuery.query, context)
                matches = node.matchesIssue(it, context, me)
                context.popEnclosingIssueFolder(savedQuery.entity)
            }

            return matches
        }

        return null
    }

    override fun getDescription(): String {
        return predefinedFieldSavedQuery.presentation
    }

    override fun getSavedQuery(): Entity = fieldValue.entity

    companion object {
        /**
         * Looks up the keyword in the SAVED_QUERY tree by the saved query's current name.
         */
        public fun findKeyWord(keyWordBundle: IPrefixTrees, value: XdSavedQuery): IFieldValue<*>? {
            return FieldValueUtil.findKeyWord<XdSavedQuery>(keyWordBundle, SavedQueryFieldValue::class.java, value.name, "SAVED_QUERY", value)
        }
    }
}
