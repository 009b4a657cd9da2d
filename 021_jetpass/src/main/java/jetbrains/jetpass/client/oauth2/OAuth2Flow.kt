package jetbrains.jetpass.client.oauth2

import com.intellij.hub.auth.oauth2.token.ScopeUtil
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedMap

/**
 * An OAuth 2.0 exchange of a client ([clientServiceId]) with the authorization server over the
 * Jersey [client], for the services of [scope].
 */
abstract class OAuth2Flow protected constructor(builder: Builder<*, *>) {
    val client: Client = builder.client
    val clientServiceId: String? = builder.clientId
    val scope: Array<String> = builder.scope.toTypedArray()

    /**
     * Whether each scope element is URL-encoded in the scope parameter (for elements that hold
     * spaces, such as service names).
     */
    val encodedScope: Boolean = builder.encodedScope

    /**
     * Adds the parameter when the value is not null.
     */
    protected fun param(params: MultivaluedMap<String, String>, name: String, value: String?) {
        if (value != null) {
            params.add(name, value)
        }
    }

    /**
     * Adds the scope as one space-separated parameter, when it is not empty.
     */
    protected fun scope(params: MultivaluedMap<String, String>, name: String, scope: Array<String>, encoded: Boolean) {
        if (scope.isNotEmpty()) {
            params.add(name, scope.joinToString(" ") { if (encoded) ScopeUtil.encode(it) else it })
        }
    }

    abstract class Builder<B : Builder<B, Flow>, Flow : OAuth2Flow> protected constructor(internal val client: Client) {
        internal var clientId: String? = null
        internal val scope: MutableSet<String> = LinkedHashSet()
        internal var encodedScope: Boolean = false

        @Suppress("UNCHECKED_CAST")
        private fun self(): B = this as B

        fun clientId(clientId: String?): B {
            this.clientId = clientId
            return self()
        }

        /**
         * Replaces the scope.
         */
        fun scope(vararg scope: String): B {
            this.scope.clear()
            this.scope.addAll(scope)
            return self()
        }

        fun addScope(scope: String): B {
            this.scope.add(scope)
            return self()
        }

        fun encodedScope(encodedScope: Boolean): B {
            this.encodedScope = encodedScope
            return self()
        }

        abstract fun build(): Flow
    }
}
