/*
 * Extensions on the JAX-RS UriBuilder that add query parameters, skipping null values, and build a
 * modified URI from a builder lambda.
 */
package jetbrains.jetpass.oauth2.server

import java.net.URI
import javax.ws.rs.core.UriBuilder

public fun UriBuilder.q(key: String, value: String?): UriBuilder = apply {
    value?.let { queryParam(key, "{$key}").resolveTemplate(key, it) }
}


public fun UriBuilder.copyParams(parameters: Map<String, String?>): UriBuilder = apply {
    for ((key, value) in parameters) {
        // Values are resolved as already percent-encoded, unlike q, which encodes its value.
        value?.let { queryParam(key, "{$key}").resolveTemplateFromEncoded(key, it) }
    }
}


public fun URI.builder(): UriBuilder = UriBuilder.fromUri(this)


public fun URI.build(body: (UriBuilder.() -> Unit)): URI = builder().apply(body).build()
