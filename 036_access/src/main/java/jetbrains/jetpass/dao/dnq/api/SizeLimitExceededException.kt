/*
 * Reports input over a byte limit; the factory sets the message, a code, and the limit as a text
 * parameter.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.dao.api.DataAccessException

/** A value or a request body is larger than allowed. */
class SizeLimitExceededException(message: String, val limit: Long) : DataAccessException(message) {
    companion object {
        /**
         * Lets Java callers use it as a static method.
         */
        @JvmStatic
        fun inputSizeLimitExceeded(limit: Long) = SizeLimitExceededException("Input size limit of $limit bytes exceeded", limit).apply {
            code = "hub-input-size-limit-exceeded"
            parameters = mapOf("limit" to limit.toString())
        }
    }
}
