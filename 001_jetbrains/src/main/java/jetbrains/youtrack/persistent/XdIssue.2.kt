package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.charisma.service.issueFixBuild
import jetbrains.charisma.service.issueFixVersions
import jetbrains.charisma.service.issuePriority
import jetbrains.charisma.service.issueState
import jetbrains.charisma.service.issueSubsystem
import jetbrains.charisma.service.issueType
import jetbrains.dnq.lang.asPersistentClass
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

var XdIssue.state by suppliedField(issueState)

var XdIssue.priority by suppliedField(issuePriority)

var XdIssue.type by suppliedField(issueType)

var XdIssue.subsystem by suppliedField(issueSubsystem)

var XdIssue.fixedInBuild by suppliedField(issueFixBuild)

var XdIssue.fixVersions by suppliedField(issueFixVersions)

val XdIssue.subtasks: XdQuery<XdIssue>
    get() = (with(XdIssue) { mpsType } as IssueImpl).getSubtasks(this.entity).asQuery(XdIssue)

val XdIssue.duplicates: XdIssue?
    get() = (with(XdIssue) { mpsType } as IssueImpl).getDuplicates(this.entity)?.let { XdIssue.wrap(it) }

val XdIssue.parent: XdIssue?
    get() = (with(XdIssue) { mpsType } as IssueImpl).getParentIssue(this.entity)?.toXd()

// Exposes a supplied custom field of the issue's project as a string value; null resets the field.
private fun suppliedField(field: SuppliedField): ReadWriteProperty<XdIssue, String?> {
    return object : ReadWriteProperty<XdIssue, String?> {
        override fun getValue(thisRef: XdIssue, property: KProperty<*>): String? {
            // The value is read through the field as configured in the issue's current project, so
            // the same issue can read differently if its project changes.
            val projectCustomFieldEntity = field.getProjectField(thisRef.project.entity)
            return projectCustomFieldEntity.asPersistentClass<ProjectCustomFieldImpl>().getValueString(thisRef.entity, projectCustomFieldEntity)
        }

        override fun setValue(thisRef: XdIssue, property: KProperty<*>, value: String?) {
            // Clearing writes null through the field prototype and never looks up the project
            // field. Only non-null strings are converted by the project field.
            if (value == null) {
                val prototype = field.getPrototype()
                prototype.asPersistentClass<CustomFieldPrototypeImpl>().setValue(thisRef.entity, null, prototype)
            } else {
                val projectCustomFieldEntity = field.getProjectField(thisRef.project.entity)
                projectCustomFieldEntity.asPersistentClass<ProjectCustomFieldImpl>().setValueString(thisRef.entity, value, projectCustomFieldEntity)
            }
        }
    }
}
