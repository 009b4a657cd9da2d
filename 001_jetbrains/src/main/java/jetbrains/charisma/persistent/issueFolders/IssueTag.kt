/*
 * Models an issue tag as a watch folder whose issue links, owner, color and untag-on-resolve rule
 * are exposed as delegated properties. Changes to the issue link pass through permission checks
 * that throw a localized forbidden exception on refusal. Rule and access checks go to the cached
 * IssueTagImpl persistent class. updateFrom copies incoming entity data in a fixed order: owner
 * before untagOnResolve, because the rule delegate dereferences owner.
 */
package jetbrains.charisma.persistent.issueFolders

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.parser.queryBuilderProvider
import jetbrains.charisma.persistence.customfields.FieldColorDelegate
import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.reportedIssuesChildFilter
import jetbrains.charisma.persistent.sortOrder.IssueTagIssueOrder
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntitiesManyToMany
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.BidirFromManyWrapper
import jetbrains.youtrack.gaprest.db.helpers.bidir_collection
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import kotlin.reflect.KProperty

open class IssueTag : WatchFolder() {
    /**
     * Many-to-many link with Issue through its "tags" link, and the resulting collection is passed
     * through reportedIssuesChildFilter().
     */
    override var issues: Collection<Issue> by bidir_collection(Issue::class, "tags") { source, name, oppositeName, type ->
        object : LinkDatabaseEntitiesManyToMany<IssueTag, Issue>(source, name, oppositeName, type) {
            override fun add(element: Issue): Boolean {
                // The check runs before super.add, so an issue the tag may not be applied to is
                // never linked.
                if (!element.canTagUntag(source)) throw LocalizedForbiddenException("IssueTag.cant_add_tag_to_issue")
                return super.add(element)
            }

            override fun remove(element: Issue): Boolean {
                if (!element.canTagUntag(source)) throw LocalizedForbiddenException("IssueTag.cant_remove_tag_from_issue")
                return super.remove(element)
            }

            override fun removeAll(elements: Collection<Issue>): Boolean {
                // Without update rights on the tag, clearing is allowed only for issues the user may update privately
                return when {
                    canUpdate() -> super.removeAll(elements)
                    canAccess() && elements.all { it.canUpdatePrivate() } -> super.removeAll(elements)
                    else -> throw LocalizedForbiddenException("IssueTag.cant_clear_issues_from_tag")
                }
            }
        }
    }.filter(reportedIssuesChildFilter())

    /**
     * Tag side of the bidirectional User "tags" link, so assigning it also changes that user's
     * tags collection.
     */
    override var owner: User? by nullableDelegate<_, User> { BidirFromManyWrapper<IssueTag, User>(User::class.java, "tags", LinkMetaData(null, ChildLinkResourceFactory())) }

    var color: FieldStyle by delegate { FieldColorDelegate<IssueTag>("cssClass") }
    /**
     * Not stored on the tag itself: reads and writes go to the owner's UNTAG_ON_RESOLVE watch rule
     * for this tag, so a tag with no owner fails with a null-pointer exception on owner!!.
     */
    var untagOnResolve: Boolean by delegate {
        object : PropertyDelegate<IssueTag, Boolean>(simple()) {
            override fun getValue(thisRef: IssueTag, property: KProperty<*>): Boolean {
                return mpsClass.isWatched(owner!!.entity, RuleType.UNTAG_ON_RESOLVE, entity)
            }

            override fun setValue(thisRef: IssueTag, property: KProperty<*>, value: Boolean) {
                mpsClass.setWatched(owner!!.entity, RuleType.UNTAG_ON_RESOLVE, value, entity)
            }

        }
    }

    override val notificationsRules = RuleType.getTagsRuleTypes()

    /**
     * Looked up from the store's persistent class cache on every access; the cast assumes the
     * entity store is a TransientEntityStoreImpl.
     */
    override val mpsClass: IssueTagImpl
        get() = (this.entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(IssueTagImpl::class.java) as IssueTagImpl

    override val query: String?
        get() = queryBuilderProvider.createBuilder().appendTag(entity).toQuery()

    /**
     * Update rights are checked for the logged-in user, and removeAll above relies on this method.
     */
    override fun canUpdate(): Boolean {
        return mpsClass.isFolderAccessible(Operation.UPDATE, loggedInUser, entity)
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        // The applied color is saved explicitly after being copied.
        apply(that, IssueTag::color) { it.color.save() }

        var overrideOwner = false
        // An incoming owner is applied only for users with ADMIN_UPDATE_APP; for anyone else it is
        // ignored without an error.
        if (that.provides(IssueTag::owner)) {
            val me = loggedInUser
            if ((me.asPersistentClass() as UserImpl).hasPermission(Permission.ADMIN_UPDATE_APP, me)) {
                owner = (that as IssueTag).owner!!.find()
                overrideOwner = true
            }
        }

        // A new tag with no admin-set owner is added to the logged-in user's tags, making that
        // user the owner; for example, a new tag sent by a non-admin that names another owner ends
        // up owned by the sender.
        if (!overrideOwner && entity.isNew) {
            (XodusDatabase.wrap(User::class.java, loggedInUser).tags as MutableCollection<IssueTag>).add(this)
        }

        // Must follow the owner step, since the untagOnResolve delegate needs a non-null owner.
        apply(that, IssueTag::untagOnResolve)

        // Incoming issues are resolved with find, so each link change still passes the add, remove
        // and removeAll checks above.
        applyCollection(that, IssueTag::issues) { it.issues.map { issue -> issue.find() } }

    }

    override fun getOrder(folder: IssueFolder, subQuery: String?): IssueTagIssueOrder {
        return IssueTagIssueOrder(folder, subQuery)
    }
}
