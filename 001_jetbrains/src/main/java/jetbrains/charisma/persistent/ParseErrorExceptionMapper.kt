/*
 * Maps a search query parse exception to an HTTP 400 JSON response whose body is the parse API
 * error built from the exception's message and field. Child errors come from resolving each
 * recorded error's message against the exception's context.
 */
package jetbrains.charisma.persistent

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider
import jetbrains.charisma.smartui.parser.searchRequest.ParseErrorException
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import mu.KLogging
import org.springframework.stereotype.Service

@Provider
@Service
public class ParseErrorExceptionMapper : KLogging(), ExceptionMapper<ParseErrorException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: ParseErrorException): Response {
        return jsonResponse(400).entity(ParseApiErrors(exception.message, exception.field, exception.toApiErrors())).build()
    }


    /**
     * If resolving any message throws, the failure is logged and an empty list is returned, so the
     * 400 response is still sent without detailed errors.
     */
    private fun ParseErrorException.toApiErrors() = try {
                                                        errors.map { ApiError(it.getMessage(context)) }
                                                    } catch (e: Exception) {
                                                        logger.error(e) { "error creating detailed message for ParseErrorException" }
                                                        emptyList()
                                                    }

    /**
     * Reports ParseErrorException as the class this mapper intercepts.
     */
    override val interceptedClass: Class<*>? get() = ParseErrorException::class.java
}
