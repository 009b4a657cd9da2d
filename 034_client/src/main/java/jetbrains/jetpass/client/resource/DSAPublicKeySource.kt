/*
 * Supplies the public key for the base DSA key source by fetching it from Hub through the client's
 * OAuth client and parsing it into a key and version. HTTP failures are turned into the base
 * source's key-loading exceptions.
 */
package jetbrains.jetpass.client.resource

import com.intellij.hub.auth.oauth2.provider.source.BaseDSAPublicKeySource
import com.intellij.hub.auth.oauth2.provider.source.KeyAndVersion
import com.intellij.hub.auth.oauth2.provider.source.KeyLoadException
import com.intellij.hub.auth.oauth2.provider.source.UnexpectedKeyResponseCodeException

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response

import jetbrains.jetpass.client.hub.HubClient

class DSAPublicKeySource(private val client: HubClient) : BaseDSAPublicKeySource() {

    override fun loadKey(): KeyAndVersion {
        try {
            val publicKey = client.oAuthClient.publicKey
            if (publicKey.isNotEmpty()) {
                return KeyAndVersion.parse(publicKey)
            }
            // A blank key counts as a failure and propagates as is, because the catch below
            // handles only HTTP exceptions.
            throw IllegalStateException("Hub returned empty response instead of public auth key")
        } catch (ex: WebApplicationException) {
            val response = ex.response
            val status = response.status
            // Any non-200 status is reported with its code. A failure that still carries 200 is
            // wrapped as a general load error.
            if (status != Response.Status.OK.statusCode) {
                throw UnexpectedKeyResponseCodeException(status)
            }
            throw KeyLoadException(ex)
        }
    }
}
