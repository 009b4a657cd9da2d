/*
 * Builds a Jersey client with JSON, JAXB and API-version support, and wraps it with a base URI so
 * that accounts and OAuth2 clients share that one Jersey client. HubClientBuilder builds its
 * Jersey client as soon as it is constructed, so apiVersion and the timeout setters change
 * properties on a client that has already been built. The API version is stored as a client
 * property, and the request filter reads it back on every request to set a header. The deprecated
 * path stores a URI with baseUrl and then calls build() without arguments; the current path passes
 * the URI to build.
 */
package jetbrains.jetpass.client.hub

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector
import com.intellij.hub.auth.oauth2.consumer.TokenHolder
import com.intellij.hub.core.URIHelper
import java.net.URI
import java.net.URL
import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientRequestFilter
import javax.ws.rs.ext.ContextResolver
import javax.xml.bind.JAXBContext
import javax.xml.bind.JAXBException
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.accounts.ImmutableAccountsClient
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult
import jetbrains.jetpass.client.oauth2.OAuth2Client
import org.glassfish.jersey.client.ClientProperties

class HubClient private constructor(val jerseyClient: Client, val baseUri: URI) {

    /**
     * Root REST API resource
     */
    val rootResource = jerseyClient.target(URIHelper.toApiUri(baseUri))

    fun getBaseUrl(): String {
        return baseUri.toASCIIString()
    }

    fun getURLBuilder(): HubURLBuilder {
        return HubURLBuilder(baseUri.toASCIIString())
    }

    fun getAccountsClient(): BaseAccountsClient {
        return getAccountsClient(null)
    }

    /**
     * A null or empty serviceId yields no token flow, so the accounts client has no token.
     * Otherwise a client-credentials flow is built with the given scopes plus the hub scope.
     */
    fun getAccountsClient(serviceId: String?, serviceSecret: String?, vararg scope: String): BaseAccountsClient {
        val flow = serviceId?.takeIf { it.isNotEmpty() }
                ?.let {
                    val authClient = oAuthClient
                    authClient.clientFlow().clientId(serviceId).clientSecret(serviceSecret).scope(*scope).addScope(authClient.hubScope).build()
                }
        return getAccountsClient(flow)
    }

    fun getAccountsClient(holder: TokenHolder<*>?): BaseAccountsClient {
        return ImmutableAccountsClient(this, holder)
    }

    /**
     * This getter builds a new OAuth2Client on every access, always on the shared Jersey client
     * and base URI.
     */
    val oAuthClient: OAuth2Client get() = OAuth2Client
            .builder(jerseyClient)
            .baseUrl(baseUri)
            .build()

    class HubClientBuilder(builder: ClientBuilder) {
        // All three providers are registered before build(). Every HubClient built by this builder
        // shares this client and its properties.
        val client: Client = builder
            .register(APIVersionClientRequestFilter::class.java)
            .register(JacksonProvider::class.java)
            .register(JAXBContextResolver::class.java)
            .build()

        @Deprecated("Pass buildURL to build() method instead")
        private var baseUrl: URI? = null

        @Deprecated("Pass buildURL to build() method instead")
        fun baseUrl(baseUrl: String?): HubClientBuilder = this.baseUrl(baseUrl?.let(URI::create))

        @Deprecated("Pass buildURL to build() method instead")
        fun baseUrl(baseUrl: URL?): HubClientBuilder = this.baseUrl(if (baseUrl != null) baseUrl.toString() else null)

        @Deprecated("Pass buildURL to build() method instead")
        fun baseUrl(baseUri: URI?): HubClientBuilder {
            this.baseUrl = baseUri
            return this
        }

        fun apiVersion(version: APIVersion): HubClientBuilder {
            // This key must match the one read in APIVersionClientRequestFilter, or the header is
            // never sent.
            client.property("jetbrains.hub.apiVersion", version)
            return this
        }

        fun connectTimeout(timeout: Int?): HubClientBuilder {
            client.property(ClientProperties.CONNECT_TIMEOUT, timeout)
            return this
        }

        fun readTimeout(timeout: Int?): HubClientBuilder {
            client.property(ClientProperties.READ_TIMEOUT, timeout)
            return this
        }

        fun build(baseURL: URI): HubClient {
            return HubClient(client, baseURL)
        }

        fun build(baseURL: String): HubClient {
            return build(URI.create(baseURL))
        }

        @Deprecated("Use build(baseURL) instead")
        fun build(): HubClient {
            // Throws IllegalStateException with the empty-URL message when no baseUrl was set.
            return baseUrl?.let { build(it) }
                    ?: throw IllegalStateException(ServiceCredentialsValidationResult.Status.EMPTY_URL.message)
        }

        class JacksonProvider : JacksonJsonProvider() {
            init {
                val mapper = ObjectMapper()
                // Unknown JSON properties are ignored rather than failing deserialization.
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                // JAXB annotations are the primary source and Jackson annotations the secondary
                // one.
                mapper.setAnnotationIntrospector(AnnotationIntrospectorPair(JaxbAnnotationIntrospector(TypeFactory.defaultInstance()), JacksonAnnotationIntrospector()))
                // The mapper goes to registerHubSubtypes before it is installed, so any
                // registrations made there apply to every request handled by this provider.
                registerHubSubtypes(mapper)
                setMapper(mapper)
            }
        }

        class APIVersionClientRequestFilter : ClientRequestFilter {

            override fun filter(requestContext: ClientRequestContext) {
                val client = requestContext.client
                val apiVersion = client.configuration.getProperty("jetbrains.hub.apiVersion")
                // Without the property, requests carry no version header.
                if (apiVersion != null) {
                    requestContext.headers.add("Hub-API-Version", apiVersion)
                }
            }
        }

        class JAXBContextResolver : ContextResolver<JAXBContext> {
            override fun getContext(clazz: Class<*>): JAXBContext? {
                return runWithThisClassLoader {
                    try {
                        // The context covers INHERITED_JSONS plus the requested class. On
                        // JAXBException the stack trace is printed and null is returned.
                        JAXBContext.newInstance(*(INHERITED_JSONS.asSequence() + clazz).toList().toTypedArray())
                    } catch (e: JAXBException) {
                        e.printStackTrace()
                        null
                    }
                }
            }

            /**
             * This swaps the thread's context class loader to this class's loader while the body
             * runs, and restores the original in finally, even when the body throws.
             */
            private inline fun <T> runWithThisClassLoader(body: () -> T): T {
                val thread = Thread.currentThread()
                val original = thread.contextClassLoader
                try {
                    thread.contextClassLoader = this.javaClass.classLoader
                    return body()
                } finally {
                    thread.contextClassLoader = original
                }
            }
        }
    }

    companion object {
        /**
         * JvmOverloads lets Java callers use builder() with no argument, which then uses a default
         * ClientBuilder.
         */
        @JvmOverloads
        fun builder(builder: ClientBuilder = ClientBuilder.newBuilder()): HubClientBuilder =
                HubClientBuilder(builder)
    }
}
