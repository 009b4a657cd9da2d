/*
 * Serves the stored DSA public key and its version, each read from XdKey in its own transaction on
 * every call.
 */
package jetbrains.jetpass.oauth2.rest.security

import com.intellij.hub.auth.oauth2.provider.source.DSAPublicKeySource
import java.security.interfaces.DSAPublicKey
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdKey

object DefaultDSAPublicKeySource : DSAPublicKeySource {

    override fun forceUpdate(): Boolean = true

    override fun getKey() = legacyTransactional {
        // Throws ClassCastException if the stored public key is not a DSA key.
        XdKey.getDsaKey().publicKey as DSAPublicKey
    }

    override fun getVersion() = legacyTransactional {
        XdKey.getDsaKey().version
    }
}
