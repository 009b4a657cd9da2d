/*
 * Serves the stored keyboard shortcut schemes and the server-wide selected scheme as a singleton
 * database-backed resource. shortcuts lists every stored ShortcutsJSON entity wrapped as a
 * ShortcutsDescriptor. serverShortcuts reads a string property of the backing entity. updateFrom
 * checks a requested id against that list before storing it, then calls
 * ShortcutsUtil.applyCurrent. Any logged-in user may read, but updates need ADMIN_UPDATE_APP.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.smartui.shortcuts.ShortcutsJSONImpl
import jetbrains.charisma.smartui.shortcuts.ShortcutsUtil
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations

@Suppress("UNCHECKED_CAST")
open class ShortcutSettings : SingletonDatabaseEntity(), Secured {

    /**
     * Runs a query over all ShortcutsJSON entities and wraps each one as a ShortcutsDescriptor,
     * exposed through ShortcutSettingsResourceFactory.
     */
    private val shortcutsDelegate = readOnlyDelegate {
        QueryOperations.queryGetAll("ShortcutsJSON").map {
            XodusDatabase.wrap(ShortcutsDescriptor::class.java, it) as ShortcutsDescriptor
        }
    }.resource(ShortcutSettingsResourceFactory)

    open val shortcuts: List<ShortcutsDescriptor> by shortcutsDelegate

    // Falls back to the default shortcut scheme when none is stored
    open val serverShortcuts: String
        get() = PrimitiveAssociationSemantics.get(entity, "serverShortcuts", String::class.java, null) as String?
            ?: ShortcutsJSONImpl.DEFAULT_ID

    /**
     * Takes the cached persistent class instance from the entity's store, which is cast to
     * TransientEntityStoreImpl.
     */
    override val mpsClass: ApplicationMetaDataImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(
            ApplicationMetaDataImpl::class.java) as ApplicationMetaDataImpl

    /**
     * Does nothing unless the incoming entity provides serverShortcuts. For example, an id
     * matching no stored descriptor throws LocalizedBadRequestException before anything is
     * written. applyCurrent runs only after the new id is set.
     */
    override fun updateFrom(that: Entity) {
        if (that.provides(ShortcutSettings::serverShortcuts)) {
            // Casts the incoming entity to ShortcutSettings to read the requested id.
            val shortcutsId = (that as ShortcutSettings).serverShortcuts
            if (!shortcuts.any { it.id == shortcutsId }) {
                throw LocalizedBadRequestException("KeyboardShortcuts.shortcuts_not_found")
            }
            PrimitiveAssociationSemantics.set(entity, "serverShortcuts", shortcutsId, String::class.java)
            ShortcutsUtil.applyCurrent()
        }
    }

    override fun canAccess(): Boolean {
        // Any authenticated user may read; an anonymous request, where the user is null, is
        // refused.
        return loggedInUserOrNull != null
    }

    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
