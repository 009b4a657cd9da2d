/*
 * Base for OAuth2 flows that fetch an access token from a token endpoint and cache it. Subclasses
 * supply the form parameters through buildParams. On first use, tokenData loads a token with those
 * parameters and the client ID and secret; it then serves the cached data while it is unexpired
 * and calls refresh after expiry, swapping the cache with compare-and-set. getToken, rawToken and
 * header all read through tokenData.
 */
package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.AuthToken
import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import com.intellij.hub.auth.oauth2.consumer.TokenHolder
import com.intellij.hub.auth.oauth2.consumer.TokenLoader
import com.intellij.hub.auth.oauth2.consumer.TokenLoader.TokenData
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.request.Header
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedMap
import jetbrains.jetpass.client.oauth2.OAuth2Flow
import jetbrains.jetpass.client.oauth2.SimpleTokenLoader

abstract class OAuth2TokenFlow protected constructor(builder: Builder<*, *>) : OAuth2Flow(builder), TokenHolder<AccessToken> {
    protected val tokenURI: URI = builder.tokenURI
    private val clientSecret: String? = builder.clientSecret
    private val clientAuth: ClientAuth = builder.clientAuth
    private val cache = AtomicReference<TokenData>()

    /**
     * Each read creates a new SimpleTokenLoader with a fresh target and freshly built parameters;
     * nothing is reused between loads.
     */
    val loader: TokenLoader
        get() {
            val res = client.target(tokenURI)
            val params = buildParams()

            return SimpleTokenLoader(res, params, clientAuth)
        }

    /**
     * Evaluated for every load and for the default refresh, so a flow built without a client ID or
     * secret throws IllegalStateException as soon as a token is first needed.
     */
    private val basicAuthToken: BasicAuthToken
        get() {
            val clientId = clientServiceId
                ?: throw IllegalStateException("Client ID is undefined")
            val clientSecret = this.clientSecret
                ?: throw IllegalStateException("Client Secret is undefined")

            return BasicAuthToken(clientId, clientSecret)
        }

    @Throws(OAuth2TokenLoadException::class)
    override fun getToken(): AccessToken = tokenData.accessToken

    @Throws(OAuth2TokenLoadException::class)
    open fun getToken(token: BasicAuthToken): TokenData {
        return OAuth2ResourceOwnerFlow.Builder(client, tokenURI)
            .scope(*scope)
            .clientSecret(clientSecret)
            .clientId(clientServiceId)
            .clientAuth(clientAuth)
            .username(token.username)
            .password(token.password)
            .build().tokenData
    }

    val rawToken: String
        @Throws(OAuth2TokenLoadException::class)
        get() = tokenData.rawAccessToken

    protected abstract fun buildParams(): MultivaluedMap<String, String>

    /**
     * Copies this flow's client secret and client authentication mode onto another builder, as the
     * code flow does when it builds its refresh flow.
     */
    protected fun <B : Builder<B, F>, F: OAuth2TokenFlow> B.appendSecret(): B = clientSecret(clientSecret).clientAuth(clientAuth)

    val tokenData: TokenData
        @Throws(OAuth2TokenLoadException::class)
        get() {
            val current = cache.get()
            val data = if (current == null) loader.loadAccessToken(basicAuthToken) else {
                // Unexpired data returns at once without writing the cache; only a fresh load or a
                // refresh reaches the compare-and-set below.
                if (!current.isExpired) return current
                refresh(current)
            }

            // Another thread may have updated the cache meanwhile; start over in that case.
            return if (cache.compareAndSet(current, data)) data else tokenData
        }

    /**
     * By default, an expired token is replaced by loading again with the same parameters, as if
     * the cache were empty.
     */
    protected open fun refresh(data: TokenData): TokenData {
        return loader.loadAccessToken(basicAuthToken)
    }

    open val header: Header
        @Throws(OAuth2TokenLoadException::class)
        get() = Header.authorization(getToken() as AuthToken)

    abstract class Builder<B : Builder<B, Flow>, Flow : OAuth2TokenFlow> protected constructor(client: Client, internal val tokenURI: URI) : OAuth2Flow.Builder<B, Flow>(client) {
        internal var clientSecret: String? = null
        internal var clientAuth: ClientAuth = ClientAuth.HEADER

        fun clientSecret(serviceSecret: String?): B {
            clientSecret = serviceSecret
            // Unchecked cast that holds only when each subclass passes itself as B, as the two
            // builders shown do.
            return this as B
        }

        fun clientAuth(clientAuth: ClientAuth): B {
            this.clientAuth = clientAuth
            return this as B
        }
    }

    enum class ClientAuth {
        HEADER, FORM
    }
}
