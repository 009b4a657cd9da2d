/*
 * Base class for one place where a custom field is used; each subclass defines how to remove it.
 * Rights come from the field, and without a field both access and update are allowed.
 */
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider

abstract class CustomFieldUsage(
        open val customField: CustomField? = null
) : DelegateProvider<Entity>(), Secured {

    /**
     * Usages carry an empty id that is left out of JSON output.
     */
    @get:JsonIgnore
    override val id get() = ""

    abstract fun remove()

    override fun canAccess() = customField?.canAccess() ?: true

    open override fun canUpdate() = customField?.canUpdate() ?: true
}
