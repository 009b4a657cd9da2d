/*
 * Binds a project custom field to one issue: the id comes from the project field, and the raw
 * value is read and written through the prototype field's mpsClass on the issue entity.
 */
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider
import kotlin.reflect.KClass

abstract class IssueCustomField(open val issue: Issue? = null, open val projectCustomField: ProjectCustomField? = null) : DelegateProvider<IssueCustomField>(), Secured {

    override val id: String
        get() = projectCustomField!!.id

    /**
     * Needs both issue and projectCustomField.field set; a missing one throws at the !! operator.
     */
    open var rawValue: Any?
        @JsonIgnore
        get() = prototype.mpsClass.getValue(issue!!.entity, prototype.entity)
        @JsonIgnore
        set(v) = prototype.mpsClass.setValue(issue!!.entity, v, prototype.entity)

    val prototype: CustomField
        @JsonIgnore
        get() = projectCustomField!!.field!!

    private inline fun <reified T : Any> generic(): KClass<T> = T::class
}
