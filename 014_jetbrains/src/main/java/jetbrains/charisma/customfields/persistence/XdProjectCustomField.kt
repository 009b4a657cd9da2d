/*
 * Wraps one project's use of a custom field as a persistent entity linked to a prototype, a parent
 * project and an optional visibility condition. Most reads, writes, rendering and access checks go
 * through mpsType with this field's entity. Values passed in and out are converted between raw
 * entities and Xd wrappers at that boundary. Multi-value reads and writes go through the prototype
 * instead. init is expected on a fresh field, while clone builds a sibling field for another
 * prototype in the same project.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.FieldColor
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.api.workflow.annotations.ApiSince
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ProjectCustomFieldImpl, XdProjectCustomField>()

    var int by xdIntProp()
    var nullValueText by xdStringProp()
    var ordinal by xdIntProp()
    var canBeEmpty by xdBooleanProp()
    /**
     * Deleting the prototype cascades to this field; deleting this field only clears the link and
     * leaves the prototype in place.
     */
    var prototype by xdLink1(XdCustomFieldPrototype::instances, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
    var project by xdParent(XdProject::fields)
    /**
     * Optional child condition; when it is absent, the visibility checks below fall back to fixed
     * defaults.
     */
    var condition by xdChild0_1(XdCustomFieldCondition::parent)

    open val bundleEntity: Entity?
        get() = mpsType.getBundle(entity)

    val defaultValues: Iterable<Any>
        get() = mpsType.getDefaultValues(entity).map { it.toXdEntity() }

    /**
     * Returns null here; subclasses may override it to expose a typed bundle.
     */
    open val bundle: XdBundle<*>?
        get() = null

    /**
     * A null value is replaced by nullValueText before delegating, so clearing a field writes the
     * field's empty-value text rather than null.
     */
    fun setValueString(issue: XdIssue, value: String?): Any {
        return mpsType.setValueString(issue.entity, value ?: nullValueText, entity)
    }

    fun getValueString(issue: XdIssue): String {
        return mpsType.getValueString(issue.entity, entity)
    }

    /**
     * Reads the raw values from the prototype and renders each one with createStringFromValue, so
     * the list has one string per stored value, in the order the prototype yields them.
     */
    fun getValuesString(issue: XdIssue): List<String> =
            prototype.getValues(issue).map { value -> createStringFromValue(value) }

    /**
     * The strings are all parsed before prototype.setValues is called, because map is eager, so
     * one unparsable string aborts the whole write and no values are passed on.
     */
    fun setValuesString(issue: XdIssue, values: Iterable<String>): Any =
            prototype.setValues(issue, values.map {
                // A null parse result is rejected here, because a multi-value field cannot hold an
                // empty entry.
                createValueFromString(it) ?: throw IllegalArgumentException("Empty value \"$it\" can not be set to multivalue field")
            })

    fun getColor(issue: XdIssue): FieldColor {
        return mpsType.getColor(issue.entity, entity)
    }

    fun getValueRenderer(): FieldValueRenderer<Any> {
        return mpsType.getValueRenderer(entity)
    }

    /**
     * The value is unwrapped from its Xd form before the single-value renderer builds its text.
     */
    fun createStringFromSingleValue(value: Any): String = mpsType.getSingleValueRenderer(entity).getPresentation(value.fromXdEntity())

    fun canSetValueString(value: String?): Boolean {
        return mpsType.canCreateValueFromString(value, entity)
    }

    fun createValueFromString(value: String): Any? {
        // A null result stays null; otherwise the raw entity is wrapped as an Xd entity for
        // callers.
        return mpsType.createValueFromString(value, entity)?.toXdEntity()
    }

    fun createStringFromValue(value: Any): String {
        return mpsType.createStringFromValue(value.fromXdEntity(), entity)
    }

    /**
     * Applies a prototype values to a field clone.<br></br>
     * Here's a list of the attributes:
     *
     *  * ordinal
     *  * nullValueText
     *  * canBeEmpty (like to true)
     *
     * @param prototype prototype
     */
    fun init(prototype: XdCustomFieldPrototype, project: XdProject) {
        this.project = project
        this.prototype = prototype
        // The empty-value text is generated from the prototype's entity, so it must run after the
        // prototype is assigned.
        nullValueText = ProjectCustomFieldImpl.generateEmptyFieldText(prototype.entity)
        canBeEmpty = true
        // The ordinal is set only when the project keeps its fields sorted; otherwise it keeps its
        // current value.
        if (project.fieldsSorted) {
            // Puts the field at the position equal to the size of the project's fields query at
            // this moment.
            ordinal = project.fields.size()
        }
    }

    /**
     * Creates the project field of the given prototype in the same project and copies to it:
     *
     *  * canBeEmpty
     *  * nullValueText
     *  * ordinal
     *  * condition
     *
     * @param prototype prototype
     */
    open fun clone(prototype: XdCustomFieldPrototype): XdProjectCustomField {
        // Gets the project field for the given prototype in this field's project, then copies four
        // attributes from this field onto it.
        val fieldClone = prototype.type.getProjectCustomField(project.entity, prototype.entity).toXd<XdProjectCustomField>().apply {
            canBeEmpty = this@XdProjectCustomField.canBeEmpty
            nullValueText = this@XdProjectCustomField.nullValueText
            ordinal = this@XdProjectCustomField.ordinal
            // The same condition entity is assigned, not a copy of it.
            condition = this@XdProjectCustomField.condition
        }
        return fieldClone
    }

    /**
     * Checks if field can be used in appropriate context.<br></br>
     * READ checks read access, any other operation checks write access.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean =
            when (operation) {
                Operation.READ -> mpsType.isReadAccessible(user.entity, entity)
                else -> mpsType.isWriteAccessible(user.entity, entity)
            }

    /**
     * Same split as isAccessible, but the check also receives the issue, so the result can depend
     * on that issue.
     */
    fun isAccessibleInIssue(operation: Operation, issue: XdIssue, user: XdUser = loggedInUser.toXd()): Boolean {
        return when (operation) {
            Operation.READ -> mpsType.isReadAccessible(issue.entity, user.entity, entity)
            else -> mpsType.isWriteAccessible(issue.entity, user.entity, entity)
        }
    }

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiSince("2018.2.42312")
    @ApiDoc("Checks if a field is visible in the issue.")
    @ApiDocReturns("When `true`, the condition for showing the custom field in the issue has been met. It can also mean that the field is not shown on a conditional basis and is always visible.")
    fun isVisibleInIssue(@ApiDoc("The issue for which the condition for showing the field is checked.") issue: XdIssue): Boolean {
        // With no condition the field counts as always visible, so the result is true.
        return condition?.isVisibleInIssue(issue) ?: true
    }

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiSince("2018.2.42312")
    @ApiDoc("Checks if the changes that are applied in the current transaction satisfy the condition to show the custom field.")
    @ApiDocReturns("When `true`, the condition for showing the field is met in the current transaction.")
    fun becomesVisibleInIssue(@ApiDoc("The issue for which the condition for showing the field is checked.") issue: XdIssue): Boolean {
        // With no condition the visibility never changes, so the result is false.
        return condition?.becomesVisibleInIssue(issue) ?: false
    }

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiSince("2018.2.42312")
    @ApiDoc("Checks if the changes that are applied in the current transaction remove the condition to show the custom field.")
    @ApiDocReturns("When `true`, the condition for showing the field is removed in the current transaction.")
    fun becomesInvisibleInIssue(@ApiDoc("The issue for which the condition for showing the field is checked.") issue: XdIssue): Boolean {
        // With no condition the field can never become hidden, so the result is false.
        return condition?.becomesInvisibleInIssue(issue) ?: false
    }

    /**
     * Clears all values of an existing field if any, followed by the field removal from project.
     */
    fun deleteField() {
        ProjectCustomFieldImpl.clearValuesAndDelete(entity)
    }

    /**
     * Throw exception if object should not be edited
     */
    fun assertCanBeEdited() {
        mpsType.assertCanBeEdited(entity)
    }
}
