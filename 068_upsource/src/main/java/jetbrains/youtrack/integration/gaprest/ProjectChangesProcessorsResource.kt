package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired

/**
 * The processors of one integration that belong to a project, under the project's REST resource
 * (each integration's bean names its path and its processors).
 */
abstract class ProjectChangesProcessorsResource : PluginResource<Project> {

    @Autowired(required = false)
    var changesProcessorAwares: List<ChangesProcessorAware> = emptyList()

    /**
     * The processors of the integration, of all projects.
     */
    abstract val changesProcessors: XdQuery<XdVcsChangeProcessor>

    override fun invoke(item: Project): Any {
        val project = item.entity.toXd<XdProject>()
        return object : XodusRootEntitySequenceResource(transientEntityStore) {
            override fun getAll(): Sequence<DatabaseEntity> =
                    changesProcessors.asSequence().filter { it.project == project }.map { wrap(it) }

            override fun getElementById(id: String): Any =
                    applySecurity(getAll()).firstOrNull { it.id == id }?.let { getElementResource(it) }
                            ?: throw elementNotFound(id)
        }
    }

    /**
     * The REST view of the processor, by the integration that knows it.
     */
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor =
            changesProcessorAwares.firstOrNull { it.match(processor) }?.wrap(processor)
                    ?: throw IllegalStateException("No integration knows changes processor ${processor.entity.type}")
}
