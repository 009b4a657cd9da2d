/*
 * Internal admin REST endpoint that replaces one bundle element with another by merging the old
 * element's entity with the new element's entity.
 */
package jetbrains.charisma.customfields.complex.common

import javax.ws.rs.BadRequestException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.customfields.Localization
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.util.assertReadOnly
import jetbrains.youtrack.gaprest.db.util.find

@Path("admin/bundleElementReplacer")
@Produces(MediaType.APPLICATION_JSON)
@RestInternal
class BundleElementsReplacerResource: Resource<Entity> {
    @POST
    fun post(task: ReplaceTask): Response {
        assertReadOnly()

        // Both elements must be given; a missing one fails the non-null assertion before any
        // lookup.
        val oldElement = task.oldElement!!.find<BundleElement>()
        val newElement = task.newElement!!.find<BundleElement>()

        // Replacement is only allowed when the old element could be deleted. A refused request
        // fails with 400 Bad Request and a localized message, and a merge answers 202 Accepted.
        return if (oldElement.canDelete()) {
            oldElement.xdEntity.merge(newElement.xdEntity)
            Response.accepted().build()
        } else {
            throw BadRequestException(Localization.cantReplaceBundleElement())
        }
    }
}
