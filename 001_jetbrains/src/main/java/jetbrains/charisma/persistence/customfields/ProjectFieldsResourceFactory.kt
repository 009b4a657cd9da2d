/*
 * Singleton factory that serves a project's custom field collection as a ProjectFieldsResource, so
 * requests on that collection get its access check and attach-existing-field creation.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import kotlin.reflect.KMutableProperty1

object ProjectFieldsResourceFactory : ChildEntitySequenceResourceFactory<Project, ProjectCustomField>(ProjectCustomField::class.java) {

    override fun getSubResourceForEntity(parent: Project, property: KMutableProperty1<Project, Collection<ProjectCustomField>>, meta: MetaData<Project, Collection<ProjectCustomField>>): Any {
        return ProjectFieldsResource(parent, property, meta, targetType)
    }
}
