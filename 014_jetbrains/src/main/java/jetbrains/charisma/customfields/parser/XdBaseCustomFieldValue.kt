/*
 * Turns a parsed custom field value into a command executor, deciding first whether the value may
 * apply to the field for the current selection of projects and issues. A field given as an alone
 * field is resolved through getCommonPrototype to one prototype shared by every selected project,
 * then mapped to its categorized field. canCreateExecutor rejects the value when any of these
 * fail: the prototype must not be overridden in any selected project, every selected project must
 * use the value, a remove needs every selected issue to hold the value, and the issues must be
 * writable. create either extends a matching executor or builds a new one.
 */
package jetbrains.charisma.customfields.parser

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.service.customFieldEditorManager
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList

abstract class XdBaseCustomFieldValue<T : XdEntity> : BaseFieldValue<T>, ICommandExecutorFactory {
    /**
     * Set only by the constructors; its alone field is what getAloneField returns.
     */
    var customFieldType: CustomFieldType<*, *>
        private set

    protected constructor(value: T?, matchingStart: Int, customFieldType: CustomFieldType<*, *>) : super(value, null, null, matchingStart) {
        this.customFieldType = customFieldType
    }

    protected constructor(value: T?, matchingStart: Int, customFieldType: CustomFieldType<*, *>, shouldSuggest: Boolean) : super(value, null, null, matchingStart, shouldSuggest) {
        this.customFieldType = customFieldType
    }

    override fun getAloneField(): IField? = customFieldType.aloneCustomField

    override fun getName(): String = getName(fieldValue)

    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val commandField = getCommandField(predicate.field)
        val ctx = predicate.context
        // Outside suggestion mode the command type is dropped, so canCreateExecutorForPrototype
        // skips its remove check.
        val commandType = if (predicate.isSuggest) predicate.commandType else null
        // An alone field with no prototype common to the selection can never produce an executor.
        return if (commandField is XdAloneCustomField<*>) {
            val commonPrototype = getCommonPrototype(commandField, ctx)
            commonPrototype != null && canCreateExecutorForPrototype(ctx, commonPrototype, commandType)
        } else if (commandField is CategorizedCustomField) {
            canCreateExecutorForPrototype(ctx, commandField.prototype, commandType)
        } else {
            false
        }
    }

    override fun createFieldValueSuggestion(context: LocalContext): Suggestion {
        return BaseCustomFieldValueSuggestion(getName(), description)
    }

    override fun specifySuggestion(context: LocalContext?, suggestion: Suggestion) {
        (suggestion as BaseCustomFieldValueSuggestion).setPrototypeFind({
            val anAloneField = this.aloneField
            if (anAloneField is XdAloneCustomField<*> && context != null) {
                getCommonPrototype(anAloneField, context.globalContext)
            } else {
                null
            }
        })
    }

    protected fun getCommonPrototype(field: XdAloneCustomField<*>, ctx: IContext): XdCustomFieldPrototype? {
        val selectedProjects = ctx.selectedProjects.asQuery(XdProject)
        val projectFields = field.getReadPermittedProjectCustomFields(this, ctx).asQuery(XdProjectCustomField)
        // With one selected project, the answer is the first of that project's fields in sorted
        // order that is also among the read-permitted fields.
        if (selectedProjects.size() == 1) {
            val prj = selectedProjects.first()
            return prj.sortedFields
                    .intersect(projectFields)
                    .firstOrNull()
                    ?.prototype
        }
        // Collects, for each prototype, the selected projects whose permitted field uses it;
        // fields of unselected projects are ignored.
        val fieldProjectsMap = HashMap<XdCustomFieldPrototype, HashSet<XdProject>>()
        for (projectField in projectFields.asIterable()) {
            if (projectField.project in selectedProjects) {
                val prototype = projectField.prototype
                if (prototype !in fieldProjectsMap) {
                    fieldProjectsMap[prototype] = HashSet<XdProject>()
                }
                fieldProjectsMap[prototype]?.add(projectField.project)
            }
        }

        // For example, with projects A and B selected, a prototype of ordinal 1 used only in A
        // loses to one of ordinal 2 used in both. With no projects selected the map stays empty
        // and the result is null.
        val projectsList = selectedProjects.toList()

        // the lowest-ordinal prototype that is used in every selected project
        return fieldProjectsMap.keys
                .sortedBy { it.ordinal }
                .firstOrNull { fieldProjectsMap[it]?.containsAll(projectsList) == true }
    }

    protected fun canCreateExecutorForPrototype(ctx: IContext, fieldPrototype: XdCustomFieldPrototype, commandType: PredefinedCommandType?): Boolean {
        // Any selected project in which this prototype's editor is overridden rejects the value.
        if (!ctx.allSelectedProjects { prj ->
                    !customFieldEditorManager.isOverriden(prj, fieldPrototype.entity)
                }) {
            return false
        }

        val prototypeProjects = getProjectsUsingValue(fieldPrototype)
        val selectedProjects = ctx.selectedProjects.asQuery(XdProject)
        // Every selected project must be among those that use this value; a single outside project
        // fails the check.
        if (selectedProjects.exclude(prototypeProjects).isNotEmpty) {
            return false
        }

        // A remove is allowed only when no selected issue lacks the value.
        if (commandType == PredefinedCommandType.remove &&
                !canRemoveValue(ctx, fieldPrototype)) {
            return false
        }

        return ctx.isSelectedIssuesAccessible(fieldPrototype.writePermission.operation)
    }

    protected fun canRemoveValue(ctx: IContext, fieldPrototype: XdCustomFieldPrototype): Boolean {
        val selectedIssues = ctx.selectedIssues.asQuery(XdIssue)
        // Matches issues whose link named by the prototype id points at this value's entity.
        val issuesWithValues = selectedIssues.query(LinkEqual(fieldPrototype.id, fieldValue.entity))
        return selectedIssues.exclude(issuesWithValues).isEmpty
    }

    /**
     * Subclasses supply the projects in which this value is valid for the given prototype.
     */
    abstract fun getProjectsUsingValue(customFieldPrototype: XdCustomFieldPrototype): XdQuery<XdProject>

    protected fun asCategorizedCustomField(field: IField?, ctx: IContext): CategorizedCustomField? {
        if (field == null) {
            return null
        }

        if (field is XdAloneCustomField<*>) {
            val commonPrototype = getCommonPrototype(field, ctx) ?: return null
            // The safe cast yields null when the registered field is not categorized.
            return categorizedFieldService.findCategorizedField(commonPrototype.entity) as? CategorizedCustomField
        }

        if (field is CategorizedCustomField) {
            return field
        }
        return null
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        val commandField = getCommandField(field)
        val categorizedCustomField = asCategorizedCustomField(commandField, ctx)
        if (categorizedCustomField != null) {
            val cf = categorizedCustomField
            // An executor may already be registered for this field by an earlier value in the same
            // command.
            val ce = commandList.getCommandExecutor(cf) as XdComplexCommandExecutor<T>?
            if (ce != null && cf.isMultivalue &&
                    compareCommandTypes(ce.commandType, commandType)) {
                // Returning null tells the caller that the value was merged into the existing
                // executor rather than given its own.
                ce.addValue(fieldValue)
                return null
            }
            // Single-value fields, or a differing command type, always get a fresh executor.
            return createCommandExecutor(cf, commandType)
        }

        return null
    }

    /**
     * Subclasses may override this to build a specialised executor for the same field and value.
     */
    protected open fun createCommandExecutor(field: CategorizedCustomField, commandType: PredefinedCommandType?): XdComplexCommandExecutor<T> {
        return XdComplexCommandExecutor(field, commandType, fieldValue, this)
    }
}
