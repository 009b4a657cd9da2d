/*
 * Exposes how an issue maps to an external tracker: each property asks the provider for a name, or
 * for a URL and key for the issue itself, its comments and its history.
 */
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

/**
 * Both arguments default to null; reading id then needs the issue, and every other property needs
 * the provider, or a NullPointerException is thrown.
 */
open class ExternalIssue(private val issue: Entity? = null, private val provider: CompetitorIssueLinksProvider? = null) : SingletonEntity() {
    /**
     * The id is the wrapped issue entity's id string.
     */
    override val id: String get() = issue!!.toIdString()

    val name by readOnlyDelegate { provider!!.name() }

    val url by readOnlyDelegate { provider!!.getIssueUrl(issue) }
    val key by readOnlyDelegate { provider!!.getIssueKey(issue) }

    val commentsUrl by readOnlyDelegate { provider!!.getCommentsUrl(issue) }
    val commentsKey by readOnlyDelegate { provider!!.getCommentsKey(issue) }

    val historyUrl by readOnlyDelegate { provider!!.getHistoryUrl(issue) }
    val historyKey by readOnlyDelegate { provider!!.getHistoryKey(issue) }
}
