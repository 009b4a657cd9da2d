/*
 * A singleton settings entity that exposes field types, bundles and custom fields as read-only
 * sub-resources. Reaching it requires READ_ISSUE.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.util.SingletonEntity
import kotlin.reflect.KProperty1

open class CustomFieldsSettings : SingletonEntity(), Secured {
    /**
     * Lists only the registered types that are not hidden, each wrapped as a FieldType.
     */
    val types by readOnlyDelegate(FieldTypeResourceFactory) {
        customFieldTypesManager.types
                .filter { !it.isHidden }
                .map { FieldType(it) }
                .asSequence()
    }

    val bundles by readOnlyDelegate(bundlesResourceFactory) { Bundles() }

    /**
     * Backed by every CustomFieldPrototype entity. Requests to this sub-resource are served by a
     * new CustomFieldsResource, so writes go through that class's permission checks.
     */
    val customFields: MutableCollection<CustomField> by readOnlyDelegate(object : ReadOnlyResourceFactory<CustomFieldsSettings, MutableCollection<CustomField>> {
        override fun getSubResourceForEntity(parent: CustomFieldsSettings, property: KProperty1<CustomFieldsSettings, MutableCollection<CustomField>>, filter: ((CustomFieldsSettings, Any?) -> Boolean)?): Any? = CustomFieldsResource()
    }) {
        QueryOperations.queryGetAll("CustomFieldPrototype").map { XodusDatabase.wrap(CustomField::class.java, it) as CustomField }.toMutableList()
    }

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.READ_ISSUE)
    }
}
