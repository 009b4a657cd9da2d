/*
 * Makes one issue tag usable as a filter value, a command value and a folder. As a filter it lists
 * the issues that carry the tag, or tests a single issue for it. As a command it creates an
 * ExistingTagCommandExecutor to tag or untag the selected issues. Both the tag field and the
 * context-folder field are accepted. The tag-dependent methods read fieldValue through !!, so it
 * must be set before they run.
 */
package jetbrains.charisma.parser.filter

import jetbrains.charisma.keyword.predefinedFieldContextFolder
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.persistent.IssueFolderFieldValue
import jetbrains.charisma.persistent.IssueTagOrderedIssuesProvider
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd

open class TagFieldValue : BaseFieldValue<XdIssueTag>, IssueFolderFieldValue, ICommandExecutorFactory,
    AbstractPredefinedFieldValue {
    override fun matchesContext(context: IContext): Boolean {
        // The value is offered only when the current user may read the tag.
        return fieldValue!!.isAccessible(Operation.READ)
    }

    protected override fun specifySuggestion(context: LocalContext, suggestion: Suggestion) {
        // Suggestions are grouped under the tag field's presentation.
        suggestion.categoryName = predefinedFieldTag!!.presentation
    }

    override val folder: Entity
        get() = fieldValue!!.entity

    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val type = predicate.commandType
        val ctx = predicate.context
        val tag = fieldValue!!.entity
        // For remove: when the selected issues already carry the tag, permission alone decides.
        // When they don't, the executor is allowed for a typed command but refused while
        // suggesting. For example, with the tag absent and isSuggest true, the result is false.
        return if (type == PredefinedCommandType.remove) {
            if (ctx!!.selectedIssuesContainTag(tag)) ctx.canTagUntagSelectedIssues(tag) else !predicate.isSuggest && ctx.canTagUntagSelectedIssues(
                tag
            )
        } else if (type == PredefinedCommandType.add || type == null) {
            // Add and a null type need only permission to tag the selected issues.
            ctx!!.canTagUntagSelectedIssues(tag)
        } else {
            // Any other command type never gets an executor.
            false
        }
    }

    override fun create(
        commandList: ICommandList,
        commandType: PredefinedCommandType?,
        field: IField?,
        ctx: IContext
    ): ICommandExecutor? {
        // The command list, field and context are ignored; the executor keeps only the command
        // type and this value.
        return ExistingTagCommandExecutor(commandType, this)
    }

    override fun getAloneField(): IField? {
        return predefinedFieldTag
    }

    override fun acceptsPredefinedField(
        context: IContext?, activity: IContext.Activity?,
        projects: Iterable<Entity?>?, field: IField?
    ): Boolean {
        // Only which field is passed matters; context, activity and projects play no part.
        return predefinedFieldTag == field || predefinedFieldContextFolder == field
    }

    override fun filter(filterGroup: IField, context: IContext, me: Entity): Iterable<Entity?>? {
        if (predefinedFieldTag != filterGroup &&
            predefinedFieldContextFolder != filterGroup
        ) {
            // Any filter group other than the tag or context-folder field gets null, as
            // matchesIssue does.
            return null
        }
        val tag = fieldValue
        // A removed tag gives null instead of an issue list. Otherwise the issues come from the
        // tag's ordered provider for the current user, with both flags false.
        return if (tag!!.isRemoved) {
            null
        } else IssueTagOrderedIssuesProvider(tag.entity).getIssues(
            currentUser.get(),
            context,
            false,
            false
        )
    }

    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity): Boolean? {
        return if (predefinedFieldTag == filterGroup ||
            predefinedFieldContextFolder == filterGroup
        ) {
            // Tests the issue's tag set directly instead of going through the ordered provider
            // that filter uses.
            it.toXd<XdIssue>().tags.contains(fieldValue!!)
        } else null
    }

    /**
     * Used by TagFieldValueSelector, which finds the tag by this name only when select is called.
     */
    protected constructor(name: String, matchingStart: Int) : super(name, matchingStart) {}
    /**
     * The tag's name becomes the keyword and the tag field's presentation becomes the description.
     */
    constructor(tag: XdIssueTag, matchingStart: Int) : super(
        tag,
        tag.name,
        predefinedFieldTag!!.presentation,
        matchingStart
    ) {
    }

    companion object {
        fun findKeyWord(keyWordBundle: IPrefixTrees, value: XdIssueTag): IFieldValue<*>? {
            // Searches the tree registered under TagPrefixTreeCreator's TAG key, keyed by the
            // tag's name.
            return FieldValueUtil.findKeyWord(
                keyWordBundle,
                TagFieldValue::class.java,
                value.name,
                TagPrefixTreeCreator.Companion.TAG,
                value
            )
        }
    }
}
