// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq.link

import jetbrains.exodus.entitystore.Entity

/**
 * What happens on the other end of a link when one end is deleted: the other entity is deleted
 * too (CASCADE), the link is dropped (CLEAR), or the delete fails on flush while the link
 * exists (FAIL, FAIL_PER_TYPE).
 */
sealed class OnDeletePolicy {
    object CASCADE : OnDeletePolicy()
    object CLEAR : OnDeletePolicy()
    object FAIL : OnDeletePolicy()

    /** Like FAIL; [message] describes the linking entities of one type (the linking and the deleted entity). */
    class FAIL_PER_TYPE(val message: (linking: Entity, deleted: Entity) -> String) : OnDeletePolicy()

    override fun toString(): String = javaClass.simpleName
}
