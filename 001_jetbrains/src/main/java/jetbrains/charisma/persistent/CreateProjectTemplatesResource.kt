/*
 * Serves the admin list of project templates at admin/createProjectTemplates, wrapping each
 * template in CreateProjectTemplate and each element resource in ReadOnlyEntity.
 */
package jetbrains.charisma.persistent

import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import javax.ws.rs.Path

@Path("admin/createProjectTemplates")
class CreateProjectTemplatesResource : SequenceGetter<CreateProjectTemplate> {

    override fun getAll(): Sequence<CreateProjectTemplate> {
        // The template list is mapped eagerly on each call and only then turned into a sequence.
        return projectTemplates.templates.map { CreateProjectTemplate(it) }.asSequence()
    }

    override fun getElementResource(element: CreateProjectTemplate): Any {
        return ReadOnlyEntity(element)
    }
}
