/*
 * Turns a failed JAX-RS call into the core Error type. It first tries to read Hub's JSON error
 * body. If that fails, it falls back to the bare HTTP status.
 */
package jetbrains.jetpass.client.resource

import com.intellij.hub.core.Error

import java.net.URI

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response

import jetbrains.jetpass.rest.dto.ErrorJSON

object ErrorHelper {

    fun readError(ex: WebApplicationException) : Error {
        val response = ex.response
        return try {
            val json = response.readEntity(ErrorJSON::class.java)
            JSONAPIError(json)
        } catch (t: Throwable) {
            val result = BasicAPIError(response.statusInfo, ex.message ?: ex.javaClass.name)
            result
        }
    }

    private class BasicAPIError(private val type: Response.StatusType,
                                private val message: String) : Error {
        override fun getError(): String = type.reasonPhrase
        override fun getStatusCode(): Int = type.statusCode
        override fun getMessage(): String = message
        /**
         * A bare status carries no developer message, URI or field.
         */
        override fun getDeveloperMessage(): Nothing? = null
        override fun getURI(): Nothing? = null
        override fun getField(): Nothing? = null
    }

    private class JSONAPIError(private val json: ErrorJSON) : Error {
        override fun getError(): String = json.error ?: ""
        /**
         * -1 marks a body that had no error code. It never comes from a real HTTP status.
         */
        override fun getStatusCode(): Int = json.error_code ?: -1
        override fun getMessage(): String = json.error_description ?: ""
        override fun getDeveloperMessage(): String? = json.error_developer_message
        /**
         * URI.create throws IllegalArgumentException when the string Hub returned is not a valid
         * URI.
         */
        override fun getURI(): URI? = if (json.error_uri != null) URI.create(json.error_uri) else null
        override fun getField(): String? = json.error_field
    }
}
