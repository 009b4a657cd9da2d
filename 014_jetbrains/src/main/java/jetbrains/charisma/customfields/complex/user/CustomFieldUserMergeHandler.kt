/*
 * Keeps user-typed custom fields consistent when one user is merged into another or deleted. Both
 * entry points run the same sequence: rewrite prototype defaults, then issue field values, then
 * per-project field defaults, and last drop the old user from every user bundle. On merge the
 * target simply takes the old user's place everywhere, and bundles gain the target first. On
 * delete the old user is removed, and the successor is inserted only where a field or default
 * would otherwise be left empty but may not be.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class CustomFieldUserMergeHandler : UserMergeHandler {
    override fun userMerged(from: Entity, into: Entity) {
        val fromUser = from.toXd<XdUser>()
        val intoUser = into.toXd<XdUser>()

        // Bundles that listed the old user gain the target here, before removeUserFromBundles
        // drops the old one at the end, so they still hold an allowed user after the merge.
        XdUsersBundle.query(XdUsersBundle::individuals contains fromUser).asSequence().forEach {
            it.individuals.add(intoUser)
        }

        replaceCustomFieldPrototypeDefaultsOnMerge(fromUser, intoUser)
        replaceCustomFieldValuesOnMerge(fromUser, intoUser)
        replaceCustomFieldDefaultsOnMerge(fromUser, intoUser)
        removeUserFromBundles(fromUser)
    }

    override fun userDeleted(deleted: Entity, successor: Entity?) {
        val deletedUser = deleted.toXd<XdUser>()
        val successorUser = successor?.toXd<XdUser>()

        replaceCustomFieldPrototypeDefaultsOnDelete(deletedUser, successorUser)
        replaceCustomFieldValuesOnDelete(deletedUser, successorUser)
        replaceCustomFieldDefaultsOnDelete(deletedUser, successorUser)
        removeUserFromBundles(deletedUser)
    }

    /**
     * Returns each prototype used by any project user field once; each prototype's id then serves
     * as the link name when issues are queried by value.
     */
    fun getAllUserPrototypes(): Iterable<XdCustomFieldPrototype> {
        return XdUserProjectCustomField.all().mapDistinct(XdUserProjectCustomField::prototype).asIterable()
    }

    private fun removeUserFromBundles(user: XdUser) {
        XdUsersBundle.query(XdUsersBundle::individuals contains user).asSequence().forEach {
            it.individuals.remove(user)
            it.denormalyzeUsers()
        }
    }

    private fun replaceCustomFieldValuesOnMerge(removed: XdUser, into: XdUser) {
        val allPrototypes = getAllUserPrototypes()

        allPrototypes.forEach { proto ->
            XdIssue.query(LinkEqual(proto.id, removed.entity)).asSequence().forEach {
                // The values are copied before editing and written back whole. For example,
                // merging A into B on an issue holding [A, B] gives [B] after the removal, and B
                // is not added again, so no duplicate appears.
                val valuesCopy = proto.getValues(it).toMutableList()
                valuesCopy.remove(removed)
                if (!valuesCopy.contains(into)) {
                    valuesCopy.add(into)
                }
                proto.setValues(it, valuesCopy)
            }
        }
    }

    private fun replaceCustomFieldValuesOnDelete(removed: XdUser, into: XdUser?) {
        val allPrototypes = getAllUserPrototypes()

        allPrototypes.forEach { proto ->
            XdIssue.query(LinkEqual(proto.id, removed.entity)).asSequence().forEach {
                val valuesCopy = proto.getValues(it).toMutableList()
                valuesCopy.remove(removed)
                // a field that must not be empty falls back to the successor
                if (valuesCopy.isEmpty() && into != null) {
                    // The empty-check uses the project field for the issue's own project. For
                    // example, [A] with A deleted and successor S gives [] and then [S] when that
                    // field cannot be empty; a field allowed to be empty stays [].
                    val project = proto.getProjectCustomField(it.project)
                    if (project != null && !project.canBeEmpty)
                        valuesCopy.add(into)
                }
                proto.setValues(it, valuesCopy)
            }
        }
    }

    private fun replaceCustomFieldPrototypeDefaultsOnMerge(from: XdUser, into: XdUser) {
        XdUserCustomFieldDefaults.query(XdUserCustomFieldDefaults::defaultValues contains from).asSequence().forEach {
            it.defaultValues.remove(from)
            it.defaultValues.add(into)
        }
    }

    private fun replaceCustomFieldPrototypeDefaultsOnDelete(from: XdUser, into: XdUser?) {
        XdUserCustomFieldDefaults.query(XdUserCustomFieldDefaults::defaultValues contains from).asSequence().forEach {
            it.defaultValues.remove(from)
            // The successor also joins the defaults' bundle, if one is set, so the new default is
            // one of its individuals; when no successor is given, the default list may end up
            // empty.
            if (it.defaultValues.isEmpty() && !it.canHaveNullValue && into != null) {
                it.defaultValues.add(into)
                it.bundle?.individuals?.add(into)
            }
        }
    }

    private fun replaceCustomFieldDefaultsOnMerge(from: XdUser, into: XdUser) {
        XdUserProjectCustomField.query(XdUserProjectCustomField::defaultUsers contains from).asSequence().forEach {
            it.defaultUsers.remove(from)
            it.defaultUsers.add(into)
        }
    }

    private fun replaceCustomFieldDefaultsOnDelete(from: XdUser, into: XdUser?) {
        XdUserProjectCustomField.query(XdUserProjectCustomField::defaultUsers contains from).asSequence().forEach {
            it.defaultUsers.remove(from)
            // Same fallback as for prototype defaults, but here the bundle is non-null and always
            // receives the successor.
            if (!it.canBeEmpty && it.defaultUsers.isEmpty() && into != null) {
                it.defaultUsers.add(into)
                it.bundle.individuals.add(into)
            }
        }
    }

    override fun priority(): Int? {
        return 10000
    }
}
