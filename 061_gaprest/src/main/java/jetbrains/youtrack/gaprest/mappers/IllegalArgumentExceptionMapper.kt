/*
 * Maps IllegalArgumentException to a 400 "bad_request" response by logging a warning and
 * delegating to ErrorExceptionMapper.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider

@Provider
class IllegalArgumentExceptionMapper : ErrorExceptionMapper<IllegalArgumentException>(400, "bad_request") {
  override fun toResponse(exception: IllegalArgumentException): Response? {
    logger.warn("IllegalArgumentException at $requestInfo")
    return super.toResponse(exception)
  }
  /**
   * MappersContainer files this mapper under this class.
   */
  override val interceptedClass: Class<*>
      get() {
          return IllegalArgumentException::class.java
      }
}
