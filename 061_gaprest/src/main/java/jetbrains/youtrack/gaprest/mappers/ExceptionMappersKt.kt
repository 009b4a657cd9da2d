/*
 * Shared error-code constants and request helpers used by the mappers for entity-type lookup and
 * for log descriptions.
 */
@file:JvmName("ExceptionMappersKt")

package jetbrains.youtrack.gaprest.mappers

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.gaprest.filters.gapRequest

import webr.framework.controller.BaseApplication

const val INVALID_PROPERTIES = "invalid_properties"
const val INVALID_JSON = "invalid_json"
const val SERVER_ERROR = "server_error"
const val BAD_REQUEST = "bad_request"

/**
 * Resolves a numeric entity type id to its type name, using the transaction returned by
 * getAndCheckCurrentTransaction.
 */
fun getTypeByEntityID(entityTypeId: Int): String {
    val pes = persistentEntityStore as PersistentEntityStoreImpl
    val txn = pes.andCheckCurrentTransaction
    return pes.getEntityType(txn, entityTypeId)
}

val requestInfo: String @JvmName("requestInfo") get() = getRequestInfo()

fun getRequestInfo(): String {
    val request = BaseApplication.getRequest()
    // Produces text such as "GET /api/issues requested by curl"; a missing User-Agent header
    // appears as "null".
    return ("" + request.method + ' ' + request.requestURI
            + " requested by " + request.getHeader("User-Agent"))
}

val isAnalytics: Boolean
    get() {
        val currentRequest = gapRequest
        // Requires the thread-local request set by HttpContextAccessorFilter.
        return currentRequest!!.pathInfo == "/analytics"
    }
