/*
 * Maps EOFException to a null Response, building no JSON body and writing no log entry.
 */
package jetbrains.youtrack.gaprest.mappers

import java.io.EOFException

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import mu.KLogging

@Provider
class EOFExceptionExceptionMapper : ExceptionMapper<EOFException>, YouTrackGapExceptionMapper {

    companion object : KLogging()

    override fun toResponse(exception: EOFException?): Response? {
        return null
    }
}
