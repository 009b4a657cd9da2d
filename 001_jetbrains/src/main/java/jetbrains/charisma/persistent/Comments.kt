/*
 * Turns a raw comment entity into its REST wrapper by handing a map of persistent class to wrapper
 * class to XodusDatabase.wrap, so draft comments and issue comments each get their own wrapper
 * type.
 */
package jetbrains.charisma.persistent

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

object Comments {

    // Persistent comment class -> REST wrapper class used when wrapping a comment entity
    private val commentClassesMapping: Map<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> = hashMapOf(
            DraftCommentImpl::class.java to DraftIssueComment::class.java,
            IssueCommentImpl::class.java to IssueComment::class.java)

    fun wrapComment(comment: Entity): BaseIssueComment {
        // The cast throws ClassCastException if the wrapped object is not a BaseIssueComment.
        return XodusDatabase.wrap(commentClassesMapping, comment) as BaseIssueComment
    }
}
