package jetbrains.jetpass.rest.api.resource

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.rest.common.wrapWithRestException

/**
 * Runs a DAO action for a REST resource: a DataAccessException it throws becomes the REST error
 * of its kind (404, 403, 409, 400 or 503 with an ErrorJSON body).
 */
inline fun <T> daoAction(action: () -> T): T =
    try {
        action()
    } catch (e: DataAccessException) {
        throw e.wrapWithRestException()
    }
