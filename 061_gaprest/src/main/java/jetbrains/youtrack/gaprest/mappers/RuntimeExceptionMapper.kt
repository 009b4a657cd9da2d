/*
 * Maps any RuntimeException not handled elsewhere to 500 "server_error" through
 * ErrorExceptionMapper, and registers this mapper under RuntimeException's class.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.ext.Provider

/**
 * Handles not mapped errors.
 */
@Provider
class RuntimeExceptionMapper : ErrorExceptionMapper<RuntimeException>(500, "server_error") {
  override val interceptedClass: Class<*>
      get() {
          return RuntimeException::class.java
      }
}
