package jetbrains.charisma.persistent.visibility

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.pojo.POJO
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KProperty

/**
 * The visibility property of an entity that can be restricted to groups and users. The entity links
 * to the permitted groups by "permittedGroup" and to the permitted users by "permittedUser"; the
 * groups and users link back by groupPropertyName and userPropertyName. An entity read from a
 * request gives the value sent.
 */
abstract class VisibilityDelegate<R : DatabaseEntity> : PropertyDelegate<R, Visibility?>(simple()) {
    abstract fun isSecured(thisRef: R): Boolean

    /**
     * Removes every restriction of the entity.
     */
    abstract fun setVisibleToAllUsers(thisRef: R)

    /**
     * The link of a group to the entities it may see.
     */
    abstract val groupPropertyName: String

    /**
     * The link of a user to the entities he may see.
     */
    abstract val userPropertyName: String

    override fun getValue(thisRef: R, property: KProperty<*>): Visibility? {
        if (thisRef is POJO) {
            if (thisRef.map[property.name] == null) return null
            return getPojo(thisRef, property)
        }
        val visibility = Visibility()
        if (isSecured(thisRef)) {
            visibility.permittedGroups = AssociationSemantics.getToMany(thisRef.entity, PERMITTED_GROUP)
                    .map { XodusDatabase.wrap(UserGroup::class.java, it) }
            visibility.permittedUsers = AssociationSemantics.getToMany(thisRef.entity, PERMITTED_USER)
                    .map { XodusDatabase.wrap(User::class.java, it) }
        } else {
            visibility.permittedGroups = emptyList()
            visibility.permittedUsers = emptyList()
        }
        return visibility
    }

    /**
     * Replaces the permitted groups and users by those of the value (each looked up among the
     * stored ones); a null value or one naming nobody makes the entity visible to all users.
     */
    override fun setValue(thisRef: R, property: KProperty<*>, value: Visibility?) {
        if (value == null || value.isUnlimited) {
            setVisibleToAllUsers(thisRef)
            return
        }
        val entity = thisRef.entity
        UndirectedAssociationSemantics.clearManyToMany(entity, PERMITTED_GROUP, groupPropertyName)
        UndirectedAssociationSemantics.clearManyToMany(entity, PERMITTED_USER, userPropertyName)
        value.permittedGroups.orEmpty().forEach {
            UndirectedAssociationSemantics.createManyToMany(entity, PERMITTED_GROUP, groupPropertyName, UserGroup.find(it).entity)
        }
        value.permittedUsers.orEmpty().forEach {
            UndirectedAssociationSemantics.createManyToMany(entity, PERMITTED_USER, userPropertyName, User.find(it).entity)
        }
    }

    companion object {
        const val PERMITTED_GROUP = "permittedGroup"
        const val PERMITTED_USER = "permittedUser"
    }
}
