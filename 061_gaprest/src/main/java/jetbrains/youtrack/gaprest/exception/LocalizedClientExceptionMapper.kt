/*
 * Turns each LocalizedClientErrorException into a response, built via jsonResponse, that keeps the
 * exception's own status. The ApiError body holds the status reason phrase and the message
 * localized again at mapping time. It also holds the default-language message for the same id and
 * params.
 */
package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class LocalizedClientExceptionMapper : ExceptionMapper<LocalizedClientErrorException>, YouTrackGapExceptionMapper {
  override fun toResponse(exception: LocalizedClientErrorException?): Response? = jsonResponse(exception!!.response.status)
          .entity(ApiError(exception.response.statusInfo.reasonPhrase, localizer.localizedMsg(exception.localizedMessageId, *exception.messageParams),
              localizer.getDefaultMsg(exception.localizedMessageId, *exception.messageParams))).build()
}
