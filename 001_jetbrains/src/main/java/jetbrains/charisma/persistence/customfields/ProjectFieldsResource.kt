/*
 * Serves a project's custom fields collection, where adding an entry attaches an existing custom
 * field to the project instead of creating a new field.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.require
import kotlin.reflect.KMutableProperty1

class ProjectFieldsResource(parent: Project, property: KMutableProperty1<Project, Collection<ProjectCustomField>>, meta: MetaData<Project, Collection<ProjectCustomField>>, targetType: Class<out ProjectCustomField>) : XodusChildEntitySequenceResource<Project, ProjectCustomField>(parent, property, meta, targetType) {

    override fun doApply(entity: ProjectCustomField): ProjectCustomField {
        // Apply checks update rights on the fields property, then goes through creation.
        parent.assertUpdateAccess(property)
        return doCreate(entity)
    }

    override fun doCreate(entity: ProjectCustomField): ProjectCustomField {
        // The incoming entity must name a field. Its project entity from
        // findOrCreateProjectCustomField is wrapped by the field type's handler, then takes the
        // incoming settings via updateFrom.
        entity.require(ProjectCustomField::field)
        val field = entity.field!!.find()
        val projectFieldEntity = field.mpsClass.findOrCreateProjectCustomField(parent.entity, field.entity)!!
        return wrap(projectFieldEntity, field.customFieldType).apply {
            updateFrom(entity)
        }
    }

    /**
     * Picks the wrapper class by field type.
     */
    private fun wrap(projectFieldEntity: Entity, customFieldType: CustomFieldType<*, *>): ProjectCustomField {
        return bundleTypeAwareCollection.getTypeAware(customFieldType).wrapProjectCustomField(projectFieldEntity)
    }
}
