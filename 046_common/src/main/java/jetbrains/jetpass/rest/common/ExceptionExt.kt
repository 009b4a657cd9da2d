/*
 * Converts data-access and login failures into JAX-RS error responses whose body is an ErrorJSON.
 * DataAccessException.toJSON picks the HTTP status and error field from the exception type, and
 * wrapWithRestException turns that JSON into a WebApplicationException, logging it by severity.
 * Separate overloads build the same JSON shape from a plain Exception with a caller-chosen status,
 * from a hub Error, or from a OneTimeMessage. checkExists turns a null lookup into a 404.
 */
package jetbrains.jetpass.rest.common

import com.intellij.hub.core.Error
import com.intellij.hub.core.URIHelper
import javax.ws.rs.NotFoundException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import jetbrains.jetpass.auth.module.dnq.authentication.login.ErrorMessage
import jetbrains.jetpass.auth.module.dnq.authentication.login.OneTimeMessage
import jetbrains.jetpass.auth.module.dnq.authentication.login.SimpleCodeMessage
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.api.ServiceIsReadonlyException
import jetbrains.jetpass.dao.api.UserFriendlySecurityViolationException
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.jetpass.rest.dto.NameValueJSON
import mu.KotlinLogging

private val logger = KotlinLogging.logger("jetbrains.jetpass.rest.common")

/**
 * The status is read back from the JSON that toJSON builds, so the response code and error_code
 * always match.
 */
fun DataAccessException.wrapWithRestException(): RuntimeException {
    val error = this.toJSON()
    val status = Response.Status.fromStatusCode(error.error_code!!)
    // Client errors below 500 go to debug and server errors to error, both with the stack trace.
    if (status.statusCode < 500) logger.debug(this) { this.message } else logger.error(this) { this.message }
    return WebApplicationException(Response.status(status).entity(error).build())
}

fun DataAccessException.toJSON(): ErrorJSON {
    // The first matching branch wins, so a type listed earlier takes precedence over any supertype
    // of it listed below.
    val (status, field) = when (this) {
        is ItemNotFoundException -> Response.Status.NOT_FOUND to null
        is UserFriendlySecurityViolationException -> Response.Status.FORBIDDEN to null
        is SecurityViolationException -> Response.Status.FORBIDDEN to null
        is LicenseViolationException -> Response.Status.FORBIDDEN to this.field
        is NotUniqueFieldException -> Response.Status.CONFLICT to field
        is FieldException -> Response.Status.BAD_REQUEST to field
        is ServiceIsReadonlyException -> Response.Status.SERVICE_UNAVAILABLE to null
        else -> Response.Status.BAD_REQUEST to null
    }

    return ErrorJSON().also {
        // With no code, the reason phrase is used; for example, an ItemNotFoundException gives
        // "Not Found".
        it.error = this.code ?: status.reasonPhrase
        it.error_code = status.statusCode
        it.error_description = this.message
        it.error_developer_message = this.message
        it.error_field = field
        it.error_uri = URIHelper.getHubDocsRestURI()
        // Null parameters leave error_params null, and each map entry otherwise becomes one
        // name/value pair.
        it.error_params = this.parameters?.map {
            NameValueJSON().apply {
                name = it.key
                value = it.value
            }
        }
    }
}

/**
 * Returns the receiver unchanged when it is non-null. Null throws NotFoundException, a 404, with
 * one message whether the item is missing or not accessible.
 */
fun <T : Any> T?.checkExists() = this ?: throw NotFoundException("Doesn't exist or is not accessible")

/**
 * Unlike the DataAccessException overload, error always comes from the status, and no field or
 * parameters are set.
 */
fun Exception.toJSON(status: Response.StatusType): ErrorJSON {
    return ErrorJSON().also {
        it.error = status.reasonPhrase
        it.error_code = status.statusCode
        it.error_description = this.message
        it.error_developer_message = this.message
        it.error_uri = URIHelper.getHubDocsRestURI()
    }
}

fun Error.toJSON(): ErrorJSON {
    return ErrorJSON().also {
        it.error = error
        it.error_code = statusCode
        it.error_description = message
        it.error_developer_message = developerMessage
        it.error_field = field
        // A null uri leaves error_uri null.
        it.error_uri = uri?.toASCIIString()
    }
}

fun OneTimeMessage.toJSON(): ErrorJSON {
    // There is no else branch, so these two cases must cover every OneTimeMessage subtype, and any
    // new subtype needs its own branch. A SimpleCodeMessage sets only error.
    return when (this) {
        is ErrorMessage -> this.error.toJSON()
        is SimpleCodeMessage -> ErrorJSON().apply { error = this@toJSON.code }
    }
}
