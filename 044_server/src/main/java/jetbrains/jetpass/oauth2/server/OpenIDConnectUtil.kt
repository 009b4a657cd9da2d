/*
 * Builds the OpenID Connect pieces the server hands out: a signed ID token for a client and user
 * session, the user-info claims, the public signing key as a JSON Web Key, and the discovery
 * document. getIdToken and getJsonWebPublicKey both read the RSA key from XdKey.getRsaKey() and
 * use its version as the key id, so a verifier can match a token to its key. getIdToken calls
 * getUserInfo only when full claims are asked for.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.openidConnect.AsymmetricKeySignatureCalculator
import com.intellij.hub.auth.openidConnect.IdToken
import com.intellij.hub.auth.openidConnect.JsonWebKey
import com.intellij.hub.auth.openidConnect.OpenIDConfiguration
import com.intellij.hub.auth.openidConnect.RSAJsonWebPublicKey
import com.intellij.hub.auth.openidConnect.UserInfo
import com.intellij.hub.auth.openidConnect.toBase64URL
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdKey
import java.net.URI
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import java.util.Date
import javax.ws.rs.core.UriInfo
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaMethod

/**
 * With includeUserInfo false the subject carries only the user uuid; at_hash and c_hash are set
 * only when an access token or code is passed, and are null otherwise.
 */
internal fun getIdToken(client: XdService, session: UserSession, nonce: String?, accessToken: String? = null, code: String? = null, includeUserInfo: Boolean = false): String {
    // left-most half of the bytes, as used for at_hash and c_hash
    fun ByteArray.half() = ByteArray(size / 2) { i -> this[i] }

    // One digest instance is shared by every halfHash call in this token, so each call resets it
    // first.
    val md = MessageDigest.getInstance("SHA-256")
    fun String.halfHash(): String {
        md.reset()
        // SHA-256 gives 32 bytes; half() keeps the first 16, which are then base64url-encoded.
        return md.digest(this.toByteArray(Charsets.US_ASCII)).half().toBase64URL()
    }

    val user = session.user
    val userInfo = if (includeUserInfo) getUserInfo(user) else UserInfo(user.uuid)
    val jwt = IdToken(
        sub = userInfo,
        iss = urlProvider.absoluteFrontEndURL.toURI(),
        aud = arrayOf(client.uuid),
        exp = session.expirationTime,
        iat = Date(),
        authTime = session.authenticationTime,
        nonce = nonce,
        atHash = accessToken?.halfHash(),
        cHash = code?.halfHash()
    )
    // The key version becomes the kid header, the same value getJsonWebPublicKey publishes.
    val key = XdKey.getRsaKey()
    return jwt.signAndEncode(AsymmetricKeySignatureCalculator("RS256", key.version.toString(), "SHA256withRSA", key.privateKey))
}

internal fun getUserInfo(user: XdBaseUser): UserInfo {
    // A user that is not an XdUser has no profile, so picture, email and email_verified stay null.
    val profile = (user as? XdUser)?.profile
    return UserInfo(
            sub = user.uuid,
            name = user.visibleName,
            preferredUsername = user.login,
            profile = urlProvider.getProfileURL(user.uuid).toURI(),
            picture = profile?.avatar?.getAvatarURL(null, null)?.let { URI(it) },
            email = profile?.email?.email,
            emailVerified = profile?.email?.verified
    )
}

fun getJsonWebPublicKey(): JsonWebKey {
    val key = XdKey.getRsaKey()
    // The cast needs the stored key to be an RSA key; any other type throws ClassCastException.
    val publicKey = key.publicKey as RSAPublicKey
    return RSAJsonWebPublicKey(
            use = "sig", // signature
            alg = "RS256", // RSASSA-PKCS1-v1_5; SHA-256
            kid = key.version.toString(),
            n = publicKey.modulus,
            e = publicKey.publicExponent
    )
}

/**
 * The issuer is the same front-end URL that getIdToken writes into iss.
 */
fun getOpenIDConnectConfiguration(uriInfo: UriInfo): OpenIDConfiguration {
    // Each endpoint URI is the base URI plus the resource class path plus the path of the
    // referenced resource method.
    fun getURI(property: KFunction<*>) = uriInfo.baseUriBuilder.path(Oauth2Resource::class.java).path(property.javaMethod).build()
    return OpenIDConfiguration(
            issuer = urlProvider.absoluteFrontEndURL.toURI(),
            authorizationEndpoint = getURI(Oauth2Resource::auth),
            tokenEndpoint = getURI(Oauth2Resource::token),
            userinfoEndpoint = getURI(Oauth2Resource::getUserInfoGET),
            jwksUri = getURI(Oauth2Resource::getKeys),
            scopesSupported = setOf("openid", "profile", "email"),
            responseTypesSupported = setOf("code", "token", "id_token"),
            grantTypesSupported = setOf("authorization_code", "client_credentials", "password", "refresh_token", "implicit"),
            subjectTypesSupported = setOf("public"),
            idTokenSigningASValuesSupported = setOf("RS256"),
            tokenEndpointAuthMethodsSupported = setOf("client_secret_basic", "client_secret_post"),
            claimsSupported = setOf("sub", "name", "preferred_username", "profile", "picture", "email", "email_verified"),
            serviceDocumentation = "https://www.jetbrains.com/help/hub/Managing-Services.html",
            requestUriParameterSupported = false
    )
}
