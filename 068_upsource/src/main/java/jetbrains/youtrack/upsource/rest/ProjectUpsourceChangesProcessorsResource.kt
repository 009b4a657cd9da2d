/*
 * Exposes Upsource changes processors through the project-level changes-processors REST resource:
 * the inherited ProjectChangesProcessorsResource logic runs over the query returned here, under
 * the given path.
 */
package jetbrains.youtrack.upsource.rest

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.integration.gaprest.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Component

@Component
@LocalScoped
class ProjectUpsourceChangesProcessorsResource() : ProjectChangesProcessorsResource(), PluginResource<Project> {


  /**
   * Queries all XdUpsourceChangesProcessor entities and applies no project filter at this level.
   */
  override val changesProcessors: XdQuery<XdVcsChangeProcessor>
    get() = XdUpsourceChangesProcessor.all()

  override val path = "upsourceChangesProcessors"
}
