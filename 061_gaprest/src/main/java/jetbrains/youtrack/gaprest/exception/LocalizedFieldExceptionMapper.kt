/*
 * Maps every LocalizedFieldException to a 400 response built via jsonResponse. Its ApiError
 * carries the error key, such as one from fieldRequiredError, the localized and default-language
 * messages, and the field name.
 */
package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class LocalizedFieldExceptionMapper : ExceptionMapper<LocalizedFieldException>, YouTrackGapExceptionMapper {
  override fun toResponse(exception: LocalizedFieldException?): Response? =
      jsonResponse(400).entity(ApiError(exception!!.error, localizer.localizedMsg(exception.localizationId, *exception.params),
          localizer.getDefaultMsg(exception.localizationId, *exception.params), exception.field)).build()
}
