/*
 * Maps a stored shortcuts entity to a REST resource with a required id and an optional title. Its
 * mpsClass is the store's cached ShortcutsJSONImpl instance, fetched on each access.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.charisma.smartui.shortcuts.ShortcutsJSONImpl
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity

class ShortcutsDescriptor : MpsDatabaseEntity() {
    override val id: String by string_required()
    val title by string()
    override val mpsClass: ShortcutsJSONImpl get() {
        return (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(ShortcutsJSONImpl::class.java) as ShortcutsJSONImpl
    }
}
