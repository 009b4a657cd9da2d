/*
 * Exposes a user's watch folders as an editable sub-resource whose elements pair the user, a
 * WatchFolder and that user's optional WatchRule for it. Lookups by id resolve the folder entity
 * in the current thread's session and check access before building the pair. doApply either loads
 * an existing folder or creates a new one, then reuses the user's existing rule for that folder or
 * creates and attaches a new one, and copies the submitted rule fields onto it. Listing can be
 * narrowed by a case-insensitive match on the folder name.
 */
package jetbrains.charisma.persistence.user

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.database.getThreadSessionOrThrow
import jetbrains.charisma.persistent.issueFolders.UserWatchRules
import jetbrains.charisma.persistent.issueFolders.WatchFolder
import jetbrains.charisma.persistent.issueFolders.WatchRule
import jetbrains.charisma.persistent.issueFolders.issuesFoldersResource
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.require
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

object MutableVisibleFoldersResourceFactory : ReadOnlyResourceFactory<User, List<UserWatchRules>> {
    override fun getSubResourceForEntity(parent: User, property: KProperty1<User, List<UserWatchRules>>, filter: ((User, Any?) -> Boolean)?): Any? = object : ReadOnlySequenceWithSubResources<User, UserWatchRules>(parent, property), EditComponent<UserWatchRules> {
        override val baseType: KClass<out UserWatchRules>
            get() = UserWatchRules::class

        fun watchFolderFromId(id: String): WatchFolder {
            try {
                // Needs a session bound to the current thread; any failure here, including an id
                // that does not parse, is swallowed and reported as NotFoundException below.
                val folderEntity = parent.entity.store.getThreadSessionOrThrow().getEntity(PersistentEntityId.toEntityId(id))
                // An id of an entity of another type also ends in NotFoundException, so only
                // folder ids resolve.
                if (DnqUtils._instanceOf(folderEntity, "WatchFolder")) {
                    return issuesFoldersResource.typeMapping.wrap(folderEntity) as WatchFolder
                }
            } catch (e: Exception) {
                // an unknown or malformed id is reported as not found
            }
            throw NotFoundException()
        }

        override fun getElementById(id: String): Any {
            val watchFolder = watchFolderFromId(id)
            val owner = parent.entity
            // Reading is allowed if the caller may read the owner's profile, or failing that, if
            // the folder itself is accessible.
            assertAccess(User.canReadProfile(owner) || watchFolder.canAccess())
            // No rule for this owner and folder gives an element with a null watchRule rather than
            // an error.
            val watchRule = watchFolder.mpsClass.getWatchRule(owner, false, watchFolder.entity)?.let {
                XodusDatabase.wrap(WatchRule::class.java, it) as WatchRule
            }
            return getElementResource(UserWatchRules(owner, watchFolder, watchRule))
        }

        override fun getElementResource(element: UserWatchRules): SingleValueWithSubResources<UserWatchRules> = singleValueWithSubResources(element)

        override fun assertUpdateAccess() {
            // Unlike reads, there is no folder-level fallback here: only permission to update the
            // owner's profile counts.
            assertAccess(User.canUpdateProfile(parent.entity))
        }

        override fun doApply(entity: UserWatchRules): UserWatchRules {
            entity.require(UserWatchRules::watchFolder)

            val watchFolder = entity.watchFolder.let {
                // A folder with an id refers to a persisted one and gets the same access check as
                // reads; without an id a new folder is created, which needs its type.
                if (it.provides(WatchFolder::id)) {
                    val persistedWatchFolder = watchFolderFromId(it.id)
                    assertAccess(User.canReadProfile(parent.entity) || persistedWatchFolder.canAccess())
                    persistedWatchFolder
                } else {
                    // create new watch folder
                    it.require(WatchFolder::`$type`)
                    issuesFoldersResource.doCreate(it) as WatchFolder
                }
            }

            val watchRule = if (entity.provides(UserWatchRules::watchRule)) {
                entity.watchRule!!.let { watchRulePojo ->
                    if (watchRulePojo.provides(WatchRule::owner)) {
                        watchRulePojo.owner?.let {
                            it.require(User::id)
                            if (it.id != parent.id) throw ForbiddenException("Cannot add watch rule for different owner via user endpoint")
                        }
                    }

                    // A supplied folder on the rule must have the id of the folder resolved above,
                    // including a folder just created.
                    if (watchRulePojo.provides(WatchRule::watchFolder)) {
                        watchRulePojo.watchFolder.let {
                            it.require(WatchFolder::id)
                            if (it.id != watchFolder.id) {
                                throw ForbiddenException("Cannot add watch rule for different watch folder via user endpoint")
                            }
                        }
                    }

                    // An existing rule for this user and folder is updated in place, so repeated
                    // applies do not add duplicate rules.
                    val existedWatchRule = watchFolder.mpsClass.getWatchRule(parent.entity, false, watchFolder.entity)?.let {
                        XodusDatabase.wrap(WatchRule::class.java, it) as WatchRule
                    }
                    (existedWatchRule ?: newWatchRule(watchRulePojo).apply {
                        owner = parent
                        // The new rule is linked into the folder's watchRules before updateFrom
                        // copies the submitted fields.
                        AggregationAssociationSemantics.setManyToOne(watchFolder.entity, "watchRules", "watchFolder", this.entity)
                    }).apply {
                        updateFrom(watchRulePojo)
                    }
                }
            } else {
                // Without a watchRule in the input, no rule is created or changed and the result
                // carries null.
                null
            }

            return UserWatchRules(parent.entity, watchFolder, watchRule)
        }

        override fun filterAll(query: String?): Sequence<UserWatchRules> {
            return query?.let {
                // For example, query "bug" matches a folder named "My Bugs"; elements with no
                // folder or no name are dropped, and a null query returns everything.
                getAll().filter { it.folder?.name?.contains(query, true) ?: false }
            } ?: getAll()
        }

        private fun newWatchRule(watchRulePojo: WatchRule): WatchRule {
            // Uses the first parameterless constructor of the submitted rule's source class, so
            // the new rule keeps that concrete type, then binds it to a freshly created entity.
            for (cons in watchRulePojo.sourceClazz().declaredConstructors) {
                if (cons.parameterTypes.isEmpty()) {
                    val result = cons.newInstance() as WatchRule
                    result._setEntity(result.constructor())
                    return result
                }
            }
            throw IllegalArgumentException(localizer.localizedMsg("Helpers.class_must_have_a_constructor_with_0_parameters"))
        }
    }

}
