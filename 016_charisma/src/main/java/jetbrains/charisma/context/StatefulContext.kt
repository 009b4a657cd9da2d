package jetbrains.charisma.context

import jetbrains.exodus.entitystore.Entity

/**
 * A context that keeps what it collects, per issue, for the reply: messages, selected state
 * transitions, data and the drafts created.
 */
interface StatefulContext : Context {
    val messages: Map<Entity, List<String>>

    val data: Map<Entity, List<ContextData>>

    fun addSelectedTransition(transition: String, issue: Entity)

    fun addData(key: Entity, value: ContextData)

    fun isNewDraft(issue: Entity?): Boolean

    /**
     * A fresh context for the next request of the same client.
     */
    fun reset(): StatefulContext
}
