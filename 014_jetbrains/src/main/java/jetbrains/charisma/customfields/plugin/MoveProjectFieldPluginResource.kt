/*
 * Exposes MoveProjectFieldJob as an internal admin REST resource at admin/moveProjectFieldJobs. A
 * POST is handled by EditComponent, whose doApply runs the job's apply and returns the same job.
 */
package jetbrains.charisma.customfields.plugin

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.util.assertReadOnly

import kotlin.reflect.KClass

import org.springframework.stereotype.Service

@RestInternal
@Service
@Path("admin/moveProjectFieldJobs")
class MoveProjectFieldPluginResource : EditComponent<MoveProjectFieldJob> {
    override val baseType: KClass<out MoveProjectFieldJob>
        get() = MoveProjectFieldJob::class

    override fun doApply(entity: MoveProjectFieldJob): MoveProjectFieldJob {
        assertReadOnly()
        entity.apply()
        return entity
    }

    /**
     * Left empty, so this level adds no extra update check. Access is checked per project field
     * inside apply.
     */
    override fun assertUpdateAccess() {

    }

    /**
     * Delegates to the EditComponent post and returns the result as JSON.
     */
    @POST
    @Produces("application/json")
    override fun post(entity: Entity): Entity = super.post(entity)
}
