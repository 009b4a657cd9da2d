/*
 * Handles POST at admin/convertFieldJobs. The posted job names a converter and a field by id. The
 * converter is found by that id in the registry, and the stored field is loaded and checked for
 * update access. Its prototype is then converted, and a new job is returned that holds the
 * converter and the resulting prototype wrapped as a field.
 */
package jetbrains.charisma.customfields.plugin

import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.FieldConverter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.require

import kotlinx.dnq.toXd

@Path("admin/convertFieldJobs")
@RestInternal
class ConvertFieldJobsResource : EditComponent<ConvertFieldJob> {
  override val baseType = ConvertFieldJob::class

  override fun assertUpdateAccess() {
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  override fun post(entity: Entity) = super.post(entity)

  override fun doApply(entity: ConvertFieldJob): ConvertFieldJob {
    // Makes sure the job has a converter and a field, each with an id, before any lookup uses
    // them.
    entity.require(ConvertFieldJob::converter)
    entity.require(ConvertFieldJob::field)
    entity.converter.require(FieldConverter::id)
    entity.field.require(CustomField::id)

    val converterId = entity.converter.id
    // An unknown converter id gives a 404 with a localized message.
    val converter = customFieldConverters.findByName(converterId) ?: throw NotFoundException(
        Localization.noConverterForId(converterId))

    val field = entity.field.find()
    field.assertUpdateAccess()
    // convert throws IllegalArgumentException when the field's type differs from the converter's
    // source type.
    val newPrototype = converter.convert(field.entity.toXd())

    return ConvertFieldJob().apply {
      this.converter = FieldConverter(converter)
      // The returned field is the converted prototype, not the field that was posted.
      this.field = XodusDatabase.wrap(CustomField::class.java, newPrototype.entity)
    }
  }
}
