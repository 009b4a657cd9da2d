/*
 * Presents a watch-folder entity as a resource whose links and owner are read and written through
 * the cached persistent class instance of the entity's store. Share-group getters wrap the stored
 * group entity into a UserGroup. Setters first resolve a UserGroup back to its entity. updateFrom
 * copies the inherited fields first, then the rules, then both group links.
 */
package jetbrains.charisma.persistent.issueFolders

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.util.save
import kotlin.reflect.KProperty

abstract class WatchFolder : IssueFolder() {
    override val mpsClass: WatchFolderImpl get() {
        // The entity's store must be a TransientEntityStoreImpl, or the cast fails.
        return (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(WatchFolderImpl::class.java) as WatchFolderImpl
    }

    /**
     * Computed from the entity on each read and cannot be set through this resource.
     */
    val folderId: String by readOnlyDelegate {
        SpecialFolders.getFolderId(entity)
    }
    /**
     * Child rules point back to this folder through WatchRule::watchFolder.
     */
    var watchRules: Collection<WatchRule> by child_many(WatchRule::class, WatchRule::watchFolder)
    // Backed by the folder's share group
    var visibleFor: UserGroup? by nullableDelegate<_, UserGroup> {
        object : LinkDelegate<WatchFolder, UserGroup?>(LinkMetaData("visibleFor")) {
            override fun getValue(thisRef: WatchFolder, property: KProperty<*>): UserGroup? {
                // A missing share group yields null rather than a wrapped UserGroup.
                return this@WatchFolder.mpsClass.getShareGroup(thisRef.entity)?.let { XodusDatabase.wrap(UserGroup::class.java, it) }
            }

            override fun setValue(thisRef: WatchFolder, property: KProperty<*>, value: UserGroup?) {
                // Looks up the stored entity for the given group; a null value stays null and is
                // passed on as is.
                val userGroup = value?.let { UserGroup.find(it).entity }
                this@WatchFolder.mpsClass.setShareGroup(userGroup, thisRef.entity)
            }
        }
    }
    // Backed by the folder's update share group
    var updateableBy: UserGroup? by nullableDelegate<_, UserGroup> {
        object : LinkDelegate<WatchFolder, UserGroup?>(LinkMetaData("updateableBy")) {
            override fun getValue(thisRef: WatchFolder, property: KProperty<*>): UserGroup? {
                return this@WatchFolder.mpsClass.getUpdateShareGroup(thisRef.entity)?.let { XodusDatabase.wrap(UserGroup::class.java, it) }
            }

            override fun setValue(thisRef: WatchFolder, property: KProperty<*>, value: UserGroup?) {
                val userGroup = value?.let { UserGroup.find(it).entity }
                this@WatchFolder.mpsClass.setUpdateShareGroup(userGroup, thisRef.entity)
            }
        }
    }

    /**
     * Kept out of JSON output, and empty unless a subclass overrides it.
     */
    @JsonIgnore
    open val notificationsRules: Iterable<RuleType> = emptyList()

    open val owner: User?
        get() = XodusDatabase.wrap(User::class.java, mpsClass.getOwner(entity))

    /**
     * Calls canUpdate() on every read, so the value is never cached.
     */
    val isUpdatable: Boolean
        get() = canUpdate()

    companion object {
        fun wrap(watchFolder: Entity): WatchFolder {
            // The cast throws ClassCastException if the type mapping returns anything other than a
            // WatchFolder.
            return issuesFoldersResource.typeMapping.wrap(watchFolder) as WatchFolder
        }
    }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // The lambda saves every rule of the incoming folder and yields the list of saved rules.
        applyCollection(that, WatchFolder::watchRules) { folder -> folder.watchRules.map { it.save() } }
        apply(that, WatchFolder::visibleFor)
        apply(that, WatchFolder::updateableBy)
    }
}
