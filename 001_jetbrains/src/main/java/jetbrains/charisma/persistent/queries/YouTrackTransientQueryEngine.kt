/*
 * Builds a query engine for the issue store that resolves the numeric store ids of its entity
 * types, links and properties once, before any of its fields is initialized. It then answers
 * queries with ready-made iterables for all issues, users in user bundles and similar issues. The
 * public constructor runs preloadIds in its own transaction and hands the map to the private
 * constructor, where each id field pulls its value by its own name. onAfterInit must run before
 * findSimilarIssues, because that iterable reads the text index manager and local container set
 * there. Intersections keep the order of text search results.
 */
package jetbrains.charisma.persistent.queries

import jetbrains.charisma.persistent.queries.usages.TagUsagesHandler
import jetbrains.charisma.persistent.queries.usages.UserGroupsUsagesHandler
import jetbrains.charisma.smartui.inplaceSimilarIssue.SimilarIssuesCalculator
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.exodus.query.UnaryNot
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocatorListener
import jetbrains.teamsys.dnq.runtime.queries.TransientQueryEngine
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope
import kotlin.reflect.KProperty

/**
 * The preloaded map arrives as a constructor parameter so the id field initializers below can read
 * it while construction runs; it must already hold every id field's entry by then.
 */
class YouTrackTransientQueryEngine private constructor(mmd: ModelMetaData, store: PersistentEntityStoreImpl,
                                                       preloaded: Map<String, Int>) :
        TransientQueryEngine(mmd, store),
        YouTrackQueryEngine, ServiceLocatorListener {

    /**
     * Example: the field issueType ends up holding the id the store gave the entity type "Issue"
     * in preloadIds.
     */
    constructor(mmd: ModelMetaData, store: PersistentEntityStoreImpl) : this(mmd, store, preloadIds(store))

    lateinit var textIndexManager: TextIndexManagerImpl
    lateinit var localContainer: BeanContainer

    /**
     * Each id field reads the map entry keyed by its own property name; a missing entry makes
     * getId throw IllegalStateException, so construction fails.
     */
    val projectType: Int = preloaded.getId(this::projectType)
    val userType: Int = preloaded.getId(this::userType)
    val issueType: Int = preloaded.getId(this::issueType)
    val userGroupType: Int = preloaded.getId(this::userGroupType)
    val issueCommentType: Int = preloaded.getId(this::issueCommentType)
    val baseCommentType: Int = preloaded.getId(this::baseCommentType)
    val issueTagType: Int = preloaded.getId(this::issueTagType)
    val issueAttachmentType: Int = preloaded.getId(this::issueAttachmentType)
    val usersBundleType: Int = preloaded.getId(this::usersBundleType)
    val persistentEventType: Int = preloaded.getId(this::persistentEventType)
    val importedPersistentEventType: Int = preloaded.getId(this::importedPersistentEventType)

    val projectLinkId: Int = preloaded.getId(this::projectLinkId)
    val issuesLinkId: Int = preloaded.getId(this::issuesLinkId)
    val reporterLinkId: Int = preloaded.getId(this::reporterLinkId)
    val permittedUserLinkId: Int = preloaded.getId(this::permittedUserLinkId)
    val visibleIssuesLinkId: Int = preloaded.getId(this::visibleIssuesLinkId)
    val visibleCommentsLinkId: Int = preloaded.getId(this::visibleCommentsLinkId)
    val groupsLinkId: Int = preloaded.getId(this::groupsLinkId)
    val permittedGroupLinkId: Int = preloaded.getId(this::permittedGroupLinkId)
    val securedIssuesLinkId: Int = preloaded.getId(this::securedIssuesLinkId)
    val securedCommentsLinkId: Int = preloaded.getId(this::securedCommentsLinkId)
    val authorLinkId: Int = preloaded.getId(this::authorLinkId)
    val draftOwnerLinkId: Int = preloaded.getId(this::draftOwnerLinkId)
    val aggregatedUsersLinkId: Int = preloaded.getId(this::aggregatedUsersLinkId)
    val attachmentsLinkId: Int = preloaded.getId(this::attachmentsLinkId)

    val summaryPropertyId: Int = preloaded.getId(this::summaryPropertyId)
    val descriptionPropertyId: Int = preloaded.getId(this::descriptionPropertyId)
    val duplicateClusterPropertyId: Int = preloaded.getId(this::duplicateClusterPropertyId)
    val deletedPropertyId: Int = preloaded.getId(this::deletedPropertyId)
    val memberNamePropertyId: Int = preloaded.getId(this::memberNamePropertyId)

    override fun getDependeeNames(): List<String> =
        emptyList()

    /**
     * Called by the service locator after initialization. localContainer is always set here, but
     * textIndexManager is set only when a bean named "textIndexManager" exists and is a
     * TextIndexManagerImpl; otherwise it stays unassigned.
     */
    override fun onAfterInit() {
        localContainer = WebLocalScope.getContainer()

        (ServiceLocator.getOptionalBean("textIndexManager") as? TextIndexManagerImpl)?.let {
            textIndexManager = it
        }
    }

    override fun query(instance: Iterable<Entity>?, entityType: String, tree: NodeBase): TreeKeepingEntityIterable {
        val result = super.query(instance, entityType, tree)
        return result
    }

    /**
     * Requests for all "Issue" entities get the engine's own AllIssuesIterable over the current
     * transaction; every other type falls back to the parent's behaviour.
     */
    override fun instantiateGetAll(entityType: String): EntityIterable {
        if (entityType == "Issue") {
            return getAllIssues()
        }
        return super.instantiateGetAll(entityType)
    }

    /**
     * Sources are unwrapped only when both sides are persistent iterables. The side whose source
     * is a text search result supplies the order and the other side filters it, so ranked results
     * keep their ranking. If both are text searches, the left one's order wins. Any other pair
     * goes to the parent.
     */
    override fun intersectNonTrees(left: Iterable<Entity>?, right: Iterable<Entity>?): Iterable<Entity> {
        if (isPersistentIterable(left) && isPersistentIterable(right)) {
            val leftSource = (left as EntityIterableBase).source
            val rightSource = (right as EntityIterableBase).source
            // keep the order of text search results when intersecting
            when {
                leftSource.isTextSearchIterable() -> {
                    return wrap(rightSource.intersectSavingOrder(leftSource))
                }
                rightSource.isTextSearchIterable() -> {
                    return wrap(leftSource.intersectSavingOrder(rightSource))
                }
            }
        }
        return super.intersectNonTrees(left, right)
    }

    /**
     * Registers the all-issues iterable first and passes that registered instance to both usage
     * handlers, so tag and user group usages are computed against the same iterable within this
     * transaction.
     */
    override fun registerStickyObjects(txn: PersistentStoreTransaction) {
        AllIssuesIterable(this@YouTrackTransientQueryEngine, txn).register(txn).let {
            TagUsagesHandler.calculateAndRegister(txn, this@YouTrackTransientQueryEngine, it)
            UserGroupsUsagesHandler.calculateAndRegister(txn, this@YouTrackTransientQueryEngine, it)
        }
    }

    /**
     * Each call builds a new iterable bound to the store's current transaction.
     */
    override fun getAllIssues(): AllIssuesIterable {
        return AllIssuesIterable(this, persistentStore.andCheckCurrentTransaction)
    }

    override fun getAllUsersInUserBundles(): AllUsersInUserBundlesIterable {
        return AllUsersInUserBundlesIterable(this, persistentStore.andCheckCurrentTransaction)
    }

    /**
     * The similar-results iterable is built only when FindSimilarIssuesIterable invokes the
     * supplier, and it reads textIndexManager and localContainer at that moment.
     * SimilarIssuesCalculator.NOT_SIMILAR_THRESHOLD is passed as its threshold.
     */
    override fun findSimilarIssues(sample: PersistentEntity): FindSimilarIssuesIterable {
        return FindSimilarIssuesIterable(this, sample, persistentStore.andCheckCurrentTransaction) {
            LocalScopeAwareSimilarResultsEntityIterable(sample, textIndexManager, this@YouTrackTransientQueryEngine,
                    localContainer, SimilarIssuesCalculator.NOT_SIMILAR_THRESHOLD)
        }
    }

    /**
     * Keeps issues that have no draftOwner link and whose deleted property is not true, so an
     * issue with no deleted value at all is kept.
     */
    fun excludeDraftsAndDeleted(issues: Iterable<Entity>?): TreeKeepingEntityIterable = query(issues, "Issue",
        And(LinkEqual("draftOwner", null), UnaryNot(PropertyEqual("deleted", true)))
    )

    /**
     * These accessors expose the preloaded ids through the YouTrackQueryEngine interface;
     * _groupType returns the user group type id.
     */
    override fun _issueType() = issueType

    override fun _issueCommentType() = issueCommentType

    override fun _permittedGroupLinkId() = permittedGroupLinkId

    override fun _issueAttachmentType() = issueAttachmentType

    override fun _groupType() = userGroupType

    override fun _baseCommentType() = baseCommentType

    override fun _attachmentsLinkId() = attachmentsLinkId

}

/**
 * Resolves, in one transaction, the store id of each entity type, link and property the engine
 * names in its fields: a field "xxxType" stands for the entity type "Xxx", "xxxLinkId" for the
 * link "xxx" and "xxxPropertyId" for the property "xxx". Names the store does not know yet get
 * their ids created, so the ids stay valid once the first such entity is saved.
 */
private fun preloadIds(store: PersistentEntityStoreImpl): Map<String, Int> {
    // declaredFields lists the backing field of every property, including textIndexManager and
    // localContainer. Those names match no suffix and map to null, so mapNotNull drops them.
    val fieldNames = YouTrackTransientQueryEngine::class.java.declaredFields.map { it.name }
    return store.computeInTransaction { txn ->
        val persistentTxn = txn as PersistentStoreTransaction
        fieldNames.mapNotNull { name ->
            when {
                // Example: "issueCommentType" becomes entity type "IssueComment", "projectLinkId"
                // becomes link "project" and "deletedPropertyId" becomes property "deleted". The
                // suffixes are tested in this order, so any name ending in "Type" is treated as an
                // entity type.
                name.endsWith("Type") -> name to store.getEntityTypeId(persistentTxn, name.removeSuffix("Type").replaceFirstChar { it.uppercaseChar() }, true)
                name.endsWith("LinkId") -> name to store.getLinkId(persistentTxn, name.removeSuffix("LinkId"), true)
                name.endsWith("PropertyId") -> name to store.getPropertyId(persistentTxn, name.removeSuffix("PropertyId"), true)
                else -> null
            }
        }.toMap()
    }
}

/**
 * The preloaded id of the type, link or property the given engine field stands for.
 */
private fun Map<String, Int>.getId(property: KProperty<*>): Int =
    this[property.name] ?: throw IllegalStateException("No store id preloaded for ${property.name}")
