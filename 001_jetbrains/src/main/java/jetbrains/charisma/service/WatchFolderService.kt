/*
 * Finds a user's saved queries and issue tags, searches tags by prefix in a shared prefix tree,
 * and orders tags by how much each is used in a project. A tag search goes through the private
 * tree walk, which keeps only tags the user may read. The public XdQuery version then moves the
 * user's star tag to the front. Relevance sorting reads usage figures from TagUsagesHandler inside
 * the current persistent transaction, so it must run within one.
 */
package jetbrains.charisma.service

import java.util.TreeMap

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.parser.filter.TagFieldValue
import jetbrains.charisma.parser.filter.TagPrefixTreeCreator
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.charisma.persistent.queries.usages.TagUsagesHandler
import jetbrains.charisma.smartui.content.UserTagsProvider
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@LocalScoped
@Service("watchFolderService")
open class WatchFolderService : UserTagsProvider {
    @Autowired
    @Qualifier("queryEngine")
    lateinit var queryEngine: YouTrackTransientQueryEngine

    fun findSavedQueries(user: XdUser): XdQuery<XdSavedQuery> = SavedQueryImpl.getSavedQueries(user.entity).asQuery(XdSavedQuery)

    fun findTags(user: XdUser): XdQuery<XdIssueTag> = IssueTagImpl.getTags(user.entity).asQuery(XdIssueTag)

    /**
     * A null query lists every tag of the user, with no tree search and no star reordering.
     */
    fun findTags(user: XdUser, query: String?): XdQuery<XdIssueTag> {
        if (query == null) {
            return findTags(user)
        }

        // The arguments are an XdUser and a non-null String, so this calls the private overload,
        // and a blank query still goes through the tree.
        var visibleTags = findTagsInPrefixTree(user, query).map { it.toXd<XdIssueTag>() }

        // the star tag, if visible, always goes first
        val star = starService.findStar(user)
        // For example, visible tags [a, star, b] become [star, a, b]; the star is moved only when
        // the search already found it.
        if (star != null && star in visibleTags) {
            visibleTags = listOf(star) + (visibleTags - star)
        }

        return visibleTags.map { it.entity }.asQuery(XdIssueTag)
    }

    override fun findTagsInPrefixTree(user: Entity, query: String?): Iterable<Entity> {
        // A blank or null query skips the tree and returns the user's tags from IssueTagImpl.
        if (query == null || query.isBlank()) {
            return IssueTagImpl.getTags(user)
        } else {
            return findTagsInPrefixTree(user.toXd<XdUser>(), query)
        }
    }

    private fun findTagsInPrefixTree(user: XdUser, query: String): Iterable<Entity> {
        val prefixTrees = ServiceLocator.getBean("prefixTrees") as IPrefixTrees
        return prefixTrees.read(TagPrefixTreeCreator.TAG) { prefixTree: PrefixIterable<Any> ->
            val iterator = prefixTree.prefixIterator()
            // When the query is not a prefix in the tag tree, move fails and no tags are returned.
            if (iterator.move(CharSequenceIterable(query))) {
                // Keeps only TagFieldValue entries that hold an XdIssueTag the user can READ,
                // which makes the unchecked casts in the map below hold; distinct drops a tag
                // reached through more than one descendant.
                iterator.getDescendantValues(IPredicate<Any> {
                    val fieldValue = (it as? TagFieldValue)?.fieldValue as? XdIssueTag
                    fieldValue?.isAccessible(Operation.READ, user) ?: false
                }).map { ((it as TagFieldValue).fieldValue as XdIssueTag).entity }.distinct()
            } else {
                emptyList()
            }
        }
    }

    fun sortTagsByRelevance(project: XdProject, tags: Iterable<Entity>, user: XdUser = loggedInUser.toXd()): List<XdIssueTag> {
        // The cast throws unless this runs inside a persistent store transaction.
        val transaction = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction

        val usages = TagUsagesHandler.get(transaction, queryEngine)

        val projectId = project.entity.id.localId

        // Tags with usage data for the project go into relevantTags and the rest into
        // irrelevantTags; each map orders its tags by RelevanceKey.
        val relevantTags = TreeMap<RelevanceKey<*>, XdIssueTag>()
        val irrelevantTags = TreeMap<RelevanceKey<*>, XdIssueTag>()

        for (entity in tags) {
            val tag = entity.toXd<XdIssueTag>()
            val pinned = tag.isPinned(user)
            val tagId = entity.id.localId
            val relevant = usages.get(tagId, projectId)
            if (relevant == null) {
                irrelevantTags[RelevanceKey(pinned, tag.name, tagId)] = tag
            } else {
                // Usage is negated so that, under an ascending comparison, a value of 5 (key -5)
                // comes before 2 (key -2); tags with no usage are keyed by name instead.
                relevantTags[RelevanceKey(pinned, -relevant, tagId)] = tag
            }
        }

        // Every tag with usage data comes before every tag without it.
        return relevantTags.values + irrelevantTags.values
    }

    override fun sortByRelevance(project: Entity, tags: Iterable<Entity>, user: Entity): Iterable<Entity> {
        return sortTagsByRelevance(project.toXd(), tags, user.toXd()).asSequence().map { it.entity }.asIterable()
    }
}
