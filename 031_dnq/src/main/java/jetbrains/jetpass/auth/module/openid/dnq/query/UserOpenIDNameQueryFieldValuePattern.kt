/*
 * Declares one query value pattern that matches XdOpenIDUserDetails entities by their fullName
 * property under the "{userOpenIDName}" token.
 */
package jetbrains.jetpass.auth.module.openid.dnq.query

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.dao.dnq.query.value.PropertyValuePattern
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

/**
 * The readability filter is all-or-nothing: it passes the incoming query through unchanged or
 * swaps it for an empty query of the same entity type.
 */
val userOpenIDNameQueryFieldValuePattern: PropertyValuePattern<XdOpenIDUserDetails> = PropertyValuePattern(
    "{userOpenIDName}",
    "OpenID names",
    XdOpenIDUserDetails::class.java.entityType,
    XdOpenIDUserDetails::fullName,
    {
        // Suggestions are only visible to callers allowed to read all users
        filterIsReadable = {
            if (daoContainer.jetPassUserDAO.security.canReadAll()) this
            else XdOpenIDUserDetails::class.java.entityType.emptyQuery()
        }
    }
)
