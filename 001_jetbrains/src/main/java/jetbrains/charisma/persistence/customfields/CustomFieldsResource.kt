/*
 * Serves the custom field prototypes as a REST collection. Reading needs any one of three
 * permissions, while create, update and replace need UPDATE_PROJECT. Creating a field looks up its
 * type by name, makes a new prototype of that type and then copies the submitted values onto it.
 * Deleting a field clears its defaults at once, then queues a background job that removes every
 * usage and then the prototype. A PUT of the whole list changes only the ordinals of fields that
 * already exist.
 */
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.database.EntityOperations
import javax.ws.rs.PUT
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.transientEntityStore

@Suppress("UNCHECKED_CAST")
class CustomFieldsResource : XodusRootEntitySequenceResource(
        transientEntityStore,
        arrayOf(CustomFieldPrototypeImpl::class.java to CustomField::class.java),
        securityFilter = rootSecurityFilter), SequenceReplacer<DatabaseEntity> {

    /**
     * Reading is allowed if the user holds READ_ISSUE, UPDATE_PROJECT or ADMIN_READ_APP; any one
     * of them is enough.
     */
    override fun assertAccess() {
        val currentUser = loggedInUser
        assertAccess(
                currentUser.hasPermission(Permission.READ_ISSUE) ||
                        currentUser.hasPermission(Permission.UPDATE_PROJECT) ||
                        currentUser.hasPermission(Permission.ADMIN_READ_APP))
    }

    override fun assertUpdateAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.UPDATE_PROJECT))
    }

    /**
     * Replacing the whole list through PUT is checked the same way as an update, so it needs
     * UPDATE_PROJECT.
     */
    override fun assertReplaceAccess() {
        assertUpdateAccess()
    }

    override fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        val customField = entity as CustomField
        val typeName = customField.fieldType.id
        // A type name that the manager cannot resolve becomes a bad-request error that names the
        // type.
        val type = customFieldTypesManager.findTypeByName(typeName)
            ?: throw LocalizedBadRequestException("Resources.there_is_no_field_type_with_name", typeName)

        val name = customField.name
        val persistentCustomField = type.syncCreatePrototype(name)
        // syncCreatePrototype can return a prototype that already exists; when the entity is not
        // new, the name is taken, so this fails with a "must-be-unique" error on the name field
        // instead of reusing that prototype.
        if (!EntityOperations.isNew(persistentCustomField)) {
            throw LocalizedFieldException("name", CustomField::class.java, "must-be-unique", "Resources.field_with_name_already_exists", name.toString())
        }
        val result = XodusDatabase.wrap(CustomField::class.java, persistentCustomField) as CustomField
        // Copies the rest of the submitted properties onto the newly wrapped prototype.
        result.updateFrom(entity)
        return result
    }

    override fun doDelete(entity: DatabaseEntity) {
        entity as CustomField
        // These two steps run in the request itself, so the field stops being attached and loses
        // its defaults before the job below runs.
        entity.isAutoAttached = false
        entity.fieldDefaults.clear()

        // The slow removal of usages is deferred to a transactional job that runs on behalf of the
        // current user and receives the prototype entity.
        userActionJobContainer.addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(
                loggedInUser,
                Runnable {
                    try {
                        // The marker and the two disabled issue hooks keep usage removal from
                        // triggering normal issue-update and duplicate handling; the finally block
                        // turns them back on even if a removal throws.
                        systemApplyEventMarker.add()
                        IssueImpl.setUpdateEnabled(false)
                        IssueImpl.setDuplicatesProcessingEnabled(false)
                        for (usage in entity.usages) {
                            usage.remove()
                        }
                    } finally {
                        IssueImpl.setDuplicatesProcessingEnabled(true)
                        IssueImpl.setUpdateEnabled(true)
                        systemApplyEventMarker.remove()

                    }
                    // Usage removals are flushed before the prototype is deleted, and the
                    // prototype deletion is flushed again afterwards.
                    flush()
                    CustomFieldPrototypeImpl.remove(entity.entity)
                    flush()
                },
                "remove custom field",
                *arrayOf(entity.entity))
    }

    @PUT
    override fun put(newValue: List<jetbrains.gap.resource.Entity>): List<jetbrains.gap.resource.Entity> {
        // Routes PUT to the SequenceReplacer implementation instead of the base resource.
        return super<SequenceReplacer>.put(newValue)
    }

    override fun doSet(newValue: List<DatabaseEntity>): Sequence<DatabaseEntity> {
        newValue.forEach {
            it as CustomField
            // Only entries that carry both an id and an ordinal are used, and fields the user
            // cannot update are skipped; all others are ignored silently.
            if (it.provides(CustomField::id) &&
                it.provides(ProjectCustomField::ordinal)) {

                val field = it.find()
                if (field.canUpdate()) {
                    field.ordinal = it.ordinal
                }
            }
        }
        // Returns the full collection, not just the entries that changed.
        return filterAll()
    }
}
