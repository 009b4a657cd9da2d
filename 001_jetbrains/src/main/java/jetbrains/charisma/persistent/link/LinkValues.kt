/*
 * Exposes the issues linked to one source issue, through one link type in one direction, as a
 * mutable collection of issue entities. Reads come straight from the source link's entity
 * iterable. Adds and removes check LINK access and then create or delete one association through
 * the link prototype, ordering the two issues by the link direction. Clearing drops every
 * association of that type and direction on the source issue in one call.
 */
package jetbrains.charisma.persistent.link

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.reflect.KClass

class LinkValues(val source: IssueLink, val name: String) : DatabaseEntities<Issue> {

    override val entityType: KClass<Issue> = Issue::class

    /**
     * A getter, so each read gets the source's iterable afresh rather than a snapshot taken at
     * construction.
     */
    override val iterable: Iterable<Entity> get() {
        return source.entityIterable()
    }

    /**
     * Looked up from the service locator on each access, not cached.
     */
    override val queryEngine: QueryEngine get() = ServiceLocator.getBean("queryEngine") as QueryEngine

    /**
     * Both the element and the source issue need LINK access; either failing throws before any
     * link is written, so nothing changes.
     */
    override fun add(element: Issue): Boolean = with(element.xdEntity) {
        if (!isAccessible(Operation.LINK))
            throw LocalizedForbiddenException("IssueLink.cant_add_link_to_issue", element)
        val srcIssue = source.issue
        if (!srcIssue.isAccessible(Operation.LINK)) {
            throw LocalizedForbiddenException("IssueLink.cant_add_link_to_issue", element)
        }

        // Requires the source link to have a type; a null type throws here.
        val linkProto = source.linkType!!
        // For an outward link the source issue comes first, otherwise the added issue does, so the
        // stored pair always reads in the prototype's own direction.
        if (source.direction != LinkDirection.OUTWARD) {
            linkProto.xdEntity.link(this, srcIssue)
        } else {
            linkProto.xdEntity.link(srcIssue, this)
        }

        return true
    }

    /**
     * Only the element is checked for LINK access here, and the unlink pair is ordered by
     * direction exactly as in add.
     */
    override fun remove(element: Issue): Boolean = with(element.xdEntity) {
        if (!isAccessible(Operation.LINK))
            throw LocalizedForbiddenException("IssueLink.cant_remove_link_from_issue", element)

        val linkProto = source.linkType!!
        if (source.direction == LinkDirection.OUTWARD) {
            XdIssueLinkPrototype.mpsType.unlink(source.issue.entity, entity, linkProto.entity)
        } else {
            XdIssueLinkPrototype.mpsType.unlink(entity, source.issue.entity, linkProto.entity)
        }

        return true
    }

    /**
     * Removes all associations for this direction and link type from the source issue, using the
     * associations from the shared cache.
     */
    override fun clear() {
        IssueLinkPrototypeUtil.clearLinks(source.issue.entity, linkAssociationsCache.getAssociations(source.direction, source.linkType!!.entity))
    }
}
