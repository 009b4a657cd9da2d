package com.intellij.hub.auth.openidConnect

import java.net.URI

/**
 * The standard claims about the user (OpenID Connect Core, section 5.1): the answer of the
 * UserInfo endpoint, and the subject of an ID token.
 */
class UserInfo(
        val sub: String,
        val name: String? = null,
        val preferredUsername: String? = null,
        val profile: URI? = null,
        val picture: URI? = null,
        val email: String? = null,
        val emailVerified: Boolean? = null
) {
    internal fun claims(): Array<Pair<String, Any?>> = arrayOf(
            "sub" to sub,
            "name" to name,
            "preferred_username" to preferredUsername,
            "profile" to profile?.toASCIIString(),
            "picture" to picture?.toASCIIString(),
            "email" to email,
            "email_verified" to emailVerified
    )

    fun toJsonString(): String = jsonObject(*claims())
}
