package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dnq.legacyTransactional
import mu.KLogger
import java.net.URI
import java.net.URLEncoder
import javax.ws.rs.core.UriBuilder

/**
 * Runs the body in a transaction of the container's store (a new one if [isNew] asks for it),
 * committed when the body returns.
 */
fun <T> JetPassDAOContainer.daoTransaction(isNew: Boolean = false, body: (TransientStoreSession) -> T): T =
        legacyTransactional(isNew, body = body)

/** The URI with the query parameter added (its value encoded); a null value adds nothing. */
fun URI.appendQueryParameter(name: String, value: String?): URI {
    if (value == null) return this
    return UriBuilder.fromUri(this).queryParam(name, URLEncoder.encode(value, "UTF-8").replace("+", "%20")).build()
}

/**
 * Logs a failure: an expected one (a [DataAccessException]: wrong credentials, missing rights)
 * briefly at info, any other with its stack trace at error.
 */
fun logError(logger: KLogger, e: Throwable, message: () -> String) {
    if (e is DataAccessException) {
        if (logger.isDebugEnabled) logger.debug(e, message) else logger.info { "${message()}: ${e.message}" }
    } else {
        logger.error(e, message)
    }
}
