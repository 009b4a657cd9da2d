/*
 * Handles merging a user group into another, deleting a group with a successor, checking whether a
 * group is used, and finding groups by name prefix. Merge and delete-with-successor both reject a
 * group targeting itself and the all-users group. They then let each handler from the injected
 * UserGroupMergeHandlers act before the source group is deleted. Usage checks ask the same
 * handlers. Lookups read the GROUP prefix tree, fetched from the ServiceLocator on every call.
 */
package jetbrains.charisma.service

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistence.security.UserGroupMergeHandlers
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("userGroupService")
class XdUserGroupService : UserGroupService {
    @Autowired
    lateinit var userGroupMergeHandlers: UserGroupMergeHandlers

    fun getPrefixTrees(): IPrefixTrees = ServiceLocator.getBean("prefixTrees") as IPrefixTrees

    override fun merge(from: Entity, into: Entity) {
        // Converts the raw entities to XdUserGroup and delegates, so both merge entry points share
        // the same checks.
        merge(from.toXd<XdUserGroup>(), into.toXd<XdUserGroup>())
    }

    fun merge(from: XdUserGroup, into: XdUserGroup) {
        // Both checks run before any handler, so a rejected merge leaves all data untouched.
        if (from == into) {
            throw ConstraintsValidationException(UserConstraintValidationException("Can't merge group " + into.name + " into itself"))
        }
        if (from.allUsersGroup) {
            throw ConstraintsValidationException(UserConstraintValidationException("All Users group can't be merged into the other group"))
        }

        // Handlers are called while the source group still exists; it is deleted only after all of
        // them return.
        for (handler in userGroupMergeHandlers.getHandlers()) {
            handler.groupMerged(from.entity, into.entity)
        }
        from.delete()
    }

    override fun deleteWithSuccessor(toDelete: Entity, successor: Entity) {
        val xdToDelete = toDelete.toXd<XdUserGroup>()
        // Unlike merge, this compares raw entities through EntityOperations.equals and reports
        // localized messages.
        if (EntityOperations.equals(toDelete, successor)) {
            throw ConstraintsValidationException(UserConstraintValidationException(localizer.localizedMsg("UserGroup.Can_t_merge_with_itself")))
        }
        if (xdToDelete.allUsersGroup) {
            throw ConstraintsValidationException(UserConstraintValidationException(localizer.localizedMsg("UserGroup.Can_t_merge_with_All_Users_group")))
        }

        for (handler in userGroupMergeHandlers.getHandlers()) {
            handler.groupDeleted(toDelete, successor)
        }

        xdToDelete.delete()
    }

    override fun hasUsages(group: Entity): Boolean {
        // any stops at the first handler reporting a usage, so later handlers are not asked.
        return userGroupMergeHandlers.getHandlers().any { it.hasUsages(group) }
    }

    // Collects the group entities stored under the query prefix in the GROUP prefix tree
    override fun filterGroupsInPrefixTrees(query: String): Iterable<Entity> {
        return getPrefixTrees().read<Iterable<Entity>>("GROUP") {
            val prefixIterator = it.prefixIterator()
            // move returns false when no key in the tree starts with the query, and the result is
            // then an empty list.
            if (prefixIterator.move(CharSequenceIterable(query))) {
                // Only BaseFieldValue descendants pass the predicate, which keeps the cast below
                // valid; their fieldValue is cast to Entity.
                val descendantValues = prefixIterator.getDescendantValues(IPredicate<Any> { value -> value is BaseFieldValue<*> })
                descendantValues.map {
                    val baseFieldValue = it as BaseFieldValue<*>
                    baseFieldValue.fieldValue as Entity
                }
            } else {
                emptyList<Entity>()
            }
        }
    }
}
