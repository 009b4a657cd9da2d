/*
 * Creates an API key for this user through ApiKeyImpl and returns it as an XdApiKey.
 */
@file:JvmName("XdApiKeyKt")

package jetbrains.charisma.user

import jetbrains.charisma.user.apiKey.ApiKeyImpl
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

fun XdUser.createApiKey() : XdApiKey {
    return ApiKeyImpl.create(this.entity).toXd()
}
