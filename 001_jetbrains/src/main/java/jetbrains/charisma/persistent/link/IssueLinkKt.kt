/*
 * Derives a string id for a directed link by appending a direction suffix to its prototype's id.
 */
package jetbrains.charisma.persistent.link

import jetbrains.charisma.links.persistent.DirectedLink
import jetbrains.charisma.links.persistent.LinkDirection

fun DirectedLink.issueLinkId(): String = "${prototype.getId()}${direction.presentation()}"

// Id suffix for the link direction
fun LinkDirection.presentation(): String = when (this) {
    LinkDirection.OUTWARD -> "s"
    LinkDirection.INWARD -> "t"
    else -> ""
}
