/*
 * Holds the provider's metadata and renders it as the single JSON object served at the discovery
 * address. Each property maps to one snake_case member; URIs are written in their ASCII form, and
 * Jackson writes each set as a JSON array, so an empty set still appears as [].
 */
package com.intellij.hub.auth.openidConnect

import java.net.URI

/**
 * The OpenID Provider metadata (OpenID Connect Discovery, section 3), published at
 * /.well-known/openid-configuration.
 */
class OpenIDConfiguration(
        val issuer: URI,
        val authorizationEndpoint: URI,
        val tokenEndpoint: URI,
        val userinfoEndpoint: URI,
        val jwksUri: URI,
        val scopesSupported: Set<String>,
        val responseTypesSupported: Set<String>,
        val grantTypesSupported: Set<String>,
        val subjectTypesSupported: Set<String>,
        val idTokenSigningASValuesSupported: Set<String>,
        val tokenEndpointAuthMethodsSupported: Set<String>,
        val claimsSupported: Set<String>,
        val serviceDocumentation: String?,
        val requestUriParameterSupported: Boolean
) {
    /**
     * Members come out in the order listed, since jsonObject keeps them in a LinkedHashMap; only a
     * null serviceDocumentation is dropped, while requestUriParameterSupported is written even
     * when false.
     */
    fun toJsonString(): String = jsonObject(
            "issuer" to issuer.toASCIIString(),
            "authorization_endpoint" to authorizationEndpoint.toASCIIString(),
            "token_endpoint" to tokenEndpoint.toASCIIString(),
            "userinfo_endpoint" to userinfoEndpoint.toASCIIString(),
            "jwks_uri" to jwksUri.toASCIIString(),
            "scopes_supported" to scopesSupported,
            "response_types_supported" to responseTypesSupported,
            "grant_types_supported" to grantTypesSupported,
            "subject_types_supported" to subjectTypesSupported,
            "id_token_signing_alg_values_supported" to idTokenSigningASValuesSupported,
            "token_endpoint_auth_methods_supported" to tokenEndpointAuthMethodsSupported,
            "claims_supported" to claimsSupported,
            "service_documentation" to serviceDocumentation,
            "request_uri_parameter_supported" to requestUriParameterSupported
    )
}
