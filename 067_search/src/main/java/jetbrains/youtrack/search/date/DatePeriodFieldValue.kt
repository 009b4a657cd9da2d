/*
 * Base value for date-period search terms, which both filters issues by a period and sets date
 * custom fields through commands. Its name and description come from the wrapped period, using the
 * current user's time zone. Filtering and matching hand control back to the IField, which calls
 * into this value. As an executor factory, it first checks that the field is a prototyped custom
 * field present in every selected project and writable on the selected issues. It then builds an
 * executor that writes the period's reference date.
 */
package jetbrains.youtrack.search.date

import java.util.TimeZone

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.date.AbstractDateFieldType
import jetbrains.charisma.date.dateFormatter
import jetbrains.charisma.keyword.predefinedFieldCommented
import jetbrains.charisma.keyword.predefinedFieldCreated
import jetbrains.charisma.keyword.predefinedFieldResolved
import jetbrains.charisma.keyword.predefinedFieldUpdated
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct

abstract class DatePeriodFieldValue<T : DatePeriod> protected constructor(period: T) : BaseFieldValue<T>(period, null, null, 0), PredefinedFieldValue, ICommandExecutorFactory {

    /**
     * Read from the current user's profile on every access, not cached.
     */
    val timeZone: TimeZone
        get() = currentUser.generalProfile.timeZone.toTimeZone()

    override fun getAloneField(): IField? {
        return predefinedFieldUpdated
    }

    override fun getName(): String {
        // Throws if the wrapped period is null.
        return fieldValue!!.getName(timeZone)
    }

    override fun getDescription(): String {
        return fieldValue!!.description
    }

    override fun getTooltip(filterGroup: IField): String {
        return description
    }

    /**
     * Fields are compared by identity, so only these four predefined field instances are accepted.
     */
    override fun acceptsPredefinedField(context: IContext?, activity: IContext.Activity?, projects: Iterable<Entity>?, field: IField?): Boolean {
        return field === predefinedFieldUpdated
                || field === predefinedFieldCreated
                || field === predefinedFieldResolved
                || field === predefinedFieldCommented
    }

    /**
     * Double dispatch: the field decides how to filter and receives this value as the operand.
     */
    override fun filter(filterGroup: IField, context: IContext, me: Entity): Iterable<Entity> {
        return filterGroup.filter(this, context, me)
    }

    override fun matchesIssue(it: Entity, field: IField, context: IContext, me: Entity) =
            field.matchesIssue(it, this, context, me)

    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val field: IField = predicate.field ?: return false
        if (!field.isPrototyped) return false
        val ctx = predicate.context
        val fieldPrototype: XdCustomFieldPrototype = field.customFieldPrototype!!.toXd()
        val projectsInQuery = fieldPrototype.instances.mapDistinct(XdProjectCustomField::project)
        val selectedProjects = ctx.selectedProjects.asQuery(XdProject)
        // Selected projects where the prototype has no field instance: with A and B selected and
        // the field attached only to A, diff holds B and no executor is offered.
        val diff = selectedProjects.exclude(projectsInQuery)
        if (diff.isNotEmpty()) return false
        // Finally, the user needs the prototype's write permission on the selected issues.
        return ctx.isSelectedIssuesAccessible(fieldPrototype.writePermission.operation)
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        field ?: return null
        if (!field.isPrototyped) return null
        // Computed once here, so the presentation and every execute call use the same instant,
        // even if the executor runs later.
        val referenceDateTime = fieldValue!!.referenceDate

        return object : ICommandExecutor {
            override fun getDebugDescription(): String {
                return name
            }

            override fun getPresentation(): String {
                // Format, locale and time zone are read each time the presentation is built.
                val f = dateFormatter.getDateFormatterForName(currentUser.generalProfile.dateFieldFormat)
                        .withLocale(ApplicationMetaDataImpl.getLocale())
                        .withZone(currentUser.generalProfile.timeZone)
                val valuePresentation = f.print(DateTimeOperations.convert(referenceDateTime)!!)
                return Localization.setValueCommandDescription.invoke(field.presentation, "<span class=\"bold\">$valuePresentation</span>")
            }

            override fun execute(issue: Entity) {
                // The prototype's type must be an AbstractDateFieldType, or the cast throws.
                val prototype: XdCustomFieldPrototype = field.customFieldPrototype!!.toXd()
                (prototype.type as AbstractDateFieldType).setDateValue(issue.toXd<XdIssue>(), prototype, referenceDateTime)
            }

            override fun getField(): IField {
                return field
            }

            override fun isTailCommand(): Boolean {
                return false
            }
        }
    }

    override fun getHeavyRequestMessage(filterGroup: IField): String? {
        return null
    }
}
