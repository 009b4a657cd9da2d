/*
 * Works as a function object. Each invoke builds a new XdOneChildToParentLink from the
 * XdEntityConflict entity type, the given opposite property and the optional stored property name.
 * Nothing is cached between calls.
 */
package jetbrains.jetpass.hub2hub.dnq

import kotlin.reflect.KProperty1
import kotlinx.dnq.link.XdOneChildToParentLink
import kotlinx.dnq.util.entityType

// Builds the link from a resolution to the conflict that owns it
class XdConflictResolutionParentLinkFactory(
    private val oppositeLink: KProperty1<XdEntityConflict, XdConflictResolution?>,
    private val dbPropertyName: String?
) : (() -> XdOneChildToParentLink<XdConflictResolution, XdEntityConflict>) {
    override fun invoke(): XdOneChildToParentLink<XdConflictResolution, XdEntityConflict> {

        return XdOneChildToParentLink(
            XdEntityConflict::class.entityType,
            oppositeLink,
            dbPropertyName
        )
    }
}
