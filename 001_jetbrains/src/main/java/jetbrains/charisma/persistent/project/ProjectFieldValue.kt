/*
 * Represents a project as a value typed into the query and command parser. It matches a project by
 * its short name or its full name, and the companion factories set isFullName to tell the two
 * apart. As a filter value it selects the issues whose project is this one, for the project and
 * context-folder fields only. As a command it builds an executor that adds each selected issue to
 * this project's issues. Lookups go through the "PROJECT" keyword in the prefix trees.
 */
package jetbrains.charisma.persistent.project

import jetbrains.charisma.Localization
import jetbrains.charisma.keyword.predefinedFieldContextFolder
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.persistent.IProjectFieldValue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue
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
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil

class ProjectFieldValue
private constructor(project: XdProject,
                    description: String,
                    value: String,
                    matchingStart: Int,
                    val isFullName: Boolean)
    : BaseFieldValue<XdProject>(project, value, description, matchingStart), ICommandExecutorFactory, PredefinedFieldValue, IProjectFieldValue {

    // A null or empty project list in the context matches any project; otherwise this project has
    // to be in it.
    override fun matchesContext(context: IContext): Boolean {
        return context.contextProjects == null
                || context.contextProjects.isEmpty()
                || context.contextProjects.contains(fieldValue.entity)
    }

    // Only commands with no explicit type qualify; the logged-in user also needs CREATE_ISSUE in
    // this project and UPDATE access to the selected issues, as tested through
    // ctx.allSelectedIssues.
    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val commandType = predicate.commandType
        val ctx = predicate.context
        val currentUser = loggedInUser.toXd<XdUser>()

        return commandType == null && currentUser.hasPermissionInProject(Permission.CREATE_ISSUE, fieldValue) && ctx.allSelectedIssues { issue: Entity -> issue.toXd<XdIssue>().isAccessible(Operation.UPDATE, currentUser) }
    }

    override fun specifySuggestion(context: LocalContext, suggestion: Suggestion) {
        suggestion.categoryName = predefinedFieldProject.presentation
    }

    // The arguments are not used; the executor depends only on this project.
    override fun create(commandList: ICommandList,
                        commandType: PredefinedCommandType?,
                        field: IField?,
                        ctx: IContext): ICommandExecutor? {
        return object : ICommandExecutor {

            override fun isTailCommand(): Boolean {
                return false
            }

            /**
             * The project name is HTML-escaped before it is placed in the bold span, because it is
             * inserted into markup.
             */
            override fun getPresentation(): String {
                val d = debugDescription
                return Localization.moveToProject("<span class=\"bold\">${HtmlStringUtil.html(d)}</span>")
            }

            override fun getDebugDescription(): String {
                return this@ProjectFieldValue.getName()
            }

            /**
             * Adds the given issue to this project's issues collection.
             */
            override fun execute(it: Entity) {
                fieldValue.issues.add(it.toXd())
            }

            /**
             * The executor is not tied to any field.
             */
            override fun getField(): IField? {
                return null
            }
        }

    }

    override fun getProject(): Entity {
        return fieldValue.entity
    }

    override fun getAloneField(): IField? {
        return predefinedFieldProject
    }

    // Context, activity and projects are ignored; only the field decides.
    override fun acceptsPredefinedField(context: IContext?, activity: IContext.Activity?, projects: Iterable<Entity>?, field: IField?): Boolean {
        return matchesField(field)
    }

    private fun matchesField(field: IField?): Boolean {
        return field == predefinedFieldProject
                || field == predefinedFieldContextFolder
    }

    // Returns null for a field other than project or context folder, so the caller knows this
    // value does not apply; otherwise it queries every issue whose project equals this one.
    override fun filter(field: IField, context: IContext?, me: Entity): Iterable<Entity>? {
        return if (matchesField(field))
            XdIssue.query(XdIssue::project eq fieldValue).entityIterable
        else
            null
    }

    // Per-issue form of filter: true or false for the two project fields, null for any other
    // field.
    override fun matchesIssue(it: Entity, field: IField, context: IContext, me: Entity): Boolean? {
        return if (matchesField(field))
            it.toXd<XdIssue>().project == fieldValue
        else
            null
    }

    override fun getMatchingProject(): Entity? {
        return fieldValue.entity
    }

    override fun getHeavyRequestMessage(filterGroup: IField): String? {
        return null
    }

    companion object {

        /**
         * The matched text is the short name while the description shows the full name; isFullName
         * is false.
         */
        fun createForShortName(project: XdProject, matchingStart: Int): ProjectFieldValue {
            return ProjectFieldValue(project, Localization.projectWithName(project.name), project.shortName, matchingStart, false)
        }

        /**
         * The matched text is the full name with a generic description; isFullName is true.
         */
        fun createForName(project: XdProject, matchingStart: Int): ProjectFieldValue {
            return ProjectFieldValue(project, Localization.project(), project.name, matchingStart, true)
        }

        /**
         * Finds this project's value in the prefix trees under the "PROJECT" key, looked up by its
         * full name.
         */
        fun findKeyWord(keyWordBundle: IPrefixTrees, value: XdProject): IFieldValue<*>? {
            return FieldValueUtil.findKeyWord(keyWordBundle, ProjectFieldValue::class.java, value.name, "PROJECT", value)
        }
    }
}
