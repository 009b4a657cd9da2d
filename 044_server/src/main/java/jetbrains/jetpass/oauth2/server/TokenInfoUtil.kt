/*
 * Resolves a request's Authorization header into a TokenInfoJSON that gives its client, user and
 * scopes. A bearer header takes one of two paths. A permanent token is looked up by its secret
 * inside a transaction. Any other access token is decoded, checked for expiry and signature, and
 * read directly with no database lookup. A header that is not a bearer header raises
 * NotAuthorizedException with a Bearer challenge.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.InvalidTokenException
import com.intellij.hub.auth.TokenVerification
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.PermanentToken
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.core.HttpHeaders
import jetbrains.jetpass.auth.module.dnq.metrics.AuthMetrics
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.DefaultDSAPublicKeySource
import jetbrains.jetpass.rest.dto.TokenInfoJSON
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.persistentID
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import kotlinx.dnq.query.asSequence

private val jetPass : JetPassMainApp by SpringUtils.bean(null, false)

private val authMetrics : AuthMetrics by SpringUtils.bean(null, false)

val HttpServletRequest.tokenInfo: TokenInfoJSON
    get() {
        val header = getHeader(HttpHeaders.AUTHORIZATION)
        return when {
            AccessToken.isBearer(header) -> {
                when {
                    PermanentToken.isPermanentTokenHeader(header) -> {
                        // The usage counter is incremented before decoding, so malformed or
                        // unknown permanent tokens are counted too.
                        authMetrics.incPermanentTokenClientsUsage()

                        val token = PermanentToken.decodeHeader(header)
                        legacyTransactional {
                            XdPermanentToken.find(token.secret)?.let { dbToken->
                                TokenInfoJSON().apply {
                                    id = dbToken.persistentID
                                    // The client is always the default service ID, not a value
                                    // read from the stored token.
                                    client = jetPass.defaultServiceID
                                    user = dbToken.user.uuid
                                    // The scope entries are mapped to their uuids and collected
                                    // into a list while the transaction is still open.
                                    scope = dbToken.scope.asSequence().map { it.uuid }.toList()
                                }
                            } ?: throw InvalidTokenException.invalidPermanentToken()
                        }
                    }
                    else -> {
                        val token = AccessToken.decodeHeader(header)
                        TokenVerification.verifyExpiration(token)
                        TokenVerification.verifySignature(token, DefaultDSAPublicKeySource)
                        // Unlike the permanent-token path, no id is set here, and every field
                        // comes straight from the decoded token.
                        TokenInfoJSON().apply {
                            client = token.client
                            user = token.user
                            scope = token.scope.toList()
                        }
                    }
                }
            }
            else -> throw NotAuthorizedException("Invalid authorization header: $header", "Bearer")
        }
    }
