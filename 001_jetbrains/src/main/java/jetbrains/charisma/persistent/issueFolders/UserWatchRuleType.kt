/*
 * Exposes one user's watch rule of one type on one watch folder as a resource. The enabled flag is
 * not stored in this object. Reads go to the folder's isWatched and writes go to its setWatched,
 * unless the instance is a POJO, in which case reads return its own stored value. updateFrom
 * copies enabled from the incoming resource, which writes it through to the folder.
 */
package jetbrains.charisma.persistent.issueFolders

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty
import jetbrains.youtrack.core.watchFolder.RuleType

/**
 * user is left out of JSON, but it still decides access through SecuredWatchRule.
 */
open class UserWatchRuleType(@JsonIgnore override val user: Entity? = null,
                             private val watchFolder: Entity? = null,
                             type: RuleType? = null) : WatchRuleType(type), SecuredWatchRule {
    /**
     * Whether the user's watch rule of this type is on for the folder, read and written through
     * the folder's watch rules.
     */
    var enabled: Boolean by delegate {
        object : PropertyDelegate<UserWatchRuleType, Boolean>(simple()) {
            override fun getValue(thisRef: UserWatchRuleType, property: KProperty<*>): Boolean {
                if (thisRef is POJO) return getPojo(thisRef, property)
                return getMpsClass().isWatched(user, type, watchFolder)
            }

            override fun setValue(thisRef: UserWatchRuleType, property: KProperty<*>, value: Boolean) {
                getMpsClass().setWatched(user, type, value, watchFolder)
            }
        }
    }

    /**
     * Requires watchFolder to be set. A rule built without a folder throws on any read or write of
     * enabled that is not a POJO read.
     */
    private fun getMpsClass(): WatchFolderImpl = watchFolder!!.asPersistentClass() as WatchFolderImpl

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // Runs after super.updateFrom, so the type is updated before enabled is written with it.
        apply(that, UserWatchRuleType::enabled)
    }
}
