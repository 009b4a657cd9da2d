/*
 * Wraps a draft comment entity for REST, exposing its issue and its owner as author, both hidden
 * from JSON. Access is allowed only to the owner, and only when that user may create comments in
 * the issue's project.
 */
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.persistent.XdDraftComment
import kotlinx.dnq.toXd

class DraftIssueComment : BaseIssueComment() {

    override val xdEntity: XdDraftComment get() {
        return entity.toXd() as XdDraftComment
    }

    @get:JsonIgnore
    override var issue: Issue? by directed(Issue::class)

    @get:JsonIgnore
    override val author: User? get() {
        // The author comes from the owner link, so a draft with no owner yields null.
        val link = entity.getLink(XdDraftComment::owner.name)
        return link?.let { XodusDatabase.wrap(User::class.java, it) as User }
    }

    override fun canAccess(): Boolean {
        // Throws NullPointerException when the draft has no owner.
        val author = author!!
        // Because && short-circuits, the issue and project are read only for the owner, and a
        // missing issue or project then throws.
        return author.entity == loggedInUser &&
                (loggedInUser as Entity).hasPermissionInProject(Permission.CREATE_COMMENT, issue!!.project!!)
    }
}
