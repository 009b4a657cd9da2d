/*
 * One issue in a tree view: its own id, its parent's id (null for roots) and whether it matched
 * the query, with the raw entities kept out of JSON.
 */
package jetbrains.charisma.persistent.issue

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate

open class IssueNode(@JsonIgnore var issue: Entity? = null,
                     @JsonIgnore var parent: Entity? = null,
                     @JsonIgnore val _matches: Boolean = false) : DelegateProvider<IssueNode>() {
    open val matches by readOnlyDelegate { _matches }

    /**
     * Throws when issue is null, so a node must have an issue before its id is read.
     */
    override val id
        get() = issue!!.toIdString()

    open val parentId: String?
        get() = parent?.toIdString()
}
