/*
 * Represents the "no value" keyword of one project custom field, both as a search value and as a
 * command that empties the field. The parser builds it with the field's null-value text as its
 * text. The companion's findKeyWord looks that text up in a prefix tree. During command parsing,
 * canCreateExecutor decides whether the value applies to the current project and issue selection.
 * Only then should create be used; its executor writes null through the field's prototype.
 * canSetEmptyValue holds the project and permission checks and is also reachable from elsewhere in
 * the package.
 */
package jetbrains.charisma.customfields.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.service.customFieldEditorManager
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
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd

class EmptyCustomFieldValue : BaseFieldValue<XdProjectCustomField>, ICommandExecutorFactory {
    private val projectCustomField: XdProjectCustomField

    /**
     * The field's nullValueText becomes the matched text, so the keyword is typed exactly as that
     * text.
     */
    constructor(projectCustomField: XdProjectCustomField, matchingStart: Int) : super(projectCustomField, projectCustomField.nullValueText, null, matchingStart) {
        this.projectCustomField = projectCustomField
    }

    override fun getMultiValueDescription(): String? {
        return Localization.multiUndefinedValueDescription()
    }

    /**
     * Names the project in the suggestion when several projects, or none, are in context, so that
     * same-named fields stay distinguishable.
     */
    override fun specifySuggestion(context: LocalContext, suggestion: Suggestion) {
        val projects = context.globalContext?.contextProjects?.asQuery(XdProject)
        // A missing global context counts as multi-project, as do two or more context projects.
        val multiProjectContext = projects == null || projects.size() > 1
        suggestion.description = if (multiProjectContext)
                Localization.undefinedInProject(projectCustomField.prototype.presentation, projectCustomField.project.shortName) else
                Localization.undefined(projectCustomField.prototype.presentation)
    }

    override fun getAloneField(): IField? {
            return projectCustomField.prototype.type.aloneCustomField
        }

    /**
     * An empty value has nothing to add to or remove from a multi-value field, so add and remove
     * commands never offer it.
     */
    override fun shouldSuggest(command: PredefinedCommandType?): Boolean {
        val cmd = command

        if (cmd === PredefinedCommandType.remove) {
            return false
        }
        if (cmd === PredefinedCommandType.add) {
            return false
        }
        return super.shouldSuggest(command)
    }

    /**
     * Returns true only if exactly one project is selected and it owns this field, any prototyped
     * target field shares this prototype, and canSetEmptyValue passes.
     */
    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val field = getCommandField(predicate.field)
        val ctx = predicate.context
        val customField = fieldValue
        val project = ctx.selectedProjects.asQuery(XdProject).first()

        // drop(1).isNotEmpty is true when two or more projects are selected, which rejects
        // multi-project commands.
        if (customField.project != project || ctx.selectedProjects.asQuery(XdProject).drop(1)
                .isNotEmpty) {
            return false
        }
        val prototype = customField.prototype
        // A target field without a prototype skips this check; a prototyped one must refer to the
        // same prototype entity.
        if (field != null && field.isPrototyped && field.customFieldPrototype != prototype.entity) {
            return false
        }
        return canSetEmptyValue(ctx, prototype, field)
    }


    /**
     * Create executor that clears the value of the field on the issue.
     *
     * For example, the command "Assignee: *null" sets the field "Assignee" to an undefined value.
     *
     * @param commandType The type of the command to be executed
     *
     * @return The command executor
     */
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        // Each execute call clears the field on one issue; getField returns null, so the executor
        // reports no field.
        return object : ICommandExecutor {
            override fun execute(issue: Entity) {
                val prototype = fieldValue.prototype
                prototype.setValue(issue.toXd<XdIssue>(), null)
            }

            override fun getPresentation(): String = Localization.clearFieldCommandDescription(fieldValue.prototype.presentation)

            override fun getDebugDescription(): String = this@EmptyCustomFieldValue.name

            override fun getField(): IField? {
                return null
            }

            override fun isTailCommand(): Boolean = false
        }
    }

    companion object {
        /**
         * A null field passes a null text on to FieldValueUtil.findKeyWord.
         */
        fun findKeyWord(keyWordBundle: IPrefixTrees, field: XdProjectCustomField?): IFieldValue<*>? {
            return FieldValueUtil.findKeyWord(keyWordBundle, EmptyCustomFieldValue::class.java, field?.nullValueText,
                    EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD, field)
        }

        /**
         * Fails if any selected project has an overriding editor for this prototype; otherwise the
         * field must be a BaseCustomField and the selected issues must be accessible for the
         * prototype's write operation.
         */
        internal fun canSetEmptyValue(ctx: IContext, prototype: XdCustomFieldPrototype, field: IField?): Boolean {
            if (!ctx.allSelectedProjects { project ->
                    !customFieldEditorManager.isOverriden(project, prototype.entity)
                }) {
                return false
            }
            return field is BaseCustomField &&
                    ctx.isSelectedIssuesAccessible(prototype.writePermission.operation)
        }
    }
}
