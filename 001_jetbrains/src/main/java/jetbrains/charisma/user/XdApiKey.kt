/*
 * Gives the legacy ApiKeyImpl entity type a typed XdApiKey view. Each key holds a unique, required
 * key string and one owner link paired with XdUser.apiKeys.
 */
package jetbrains.charisma.user

import jetbrains.charisma.user.apiKey.ApiKeyImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/**
 * API key entity owned by a user.
 */
open class XdApiKey(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<ApiKeyImpl, XdApiKey>() {
        /**
         * Returns null when ApiKeyImpl.find has no match. Otherwise it wraps the found entity with
         * toXd.
         */
        fun find(key: String): XdApiKey? = ApiKeyImpl.find(key)?.toXd()
    }

    var key by xdRequiredStringProp(unique = true)

    var owner: XdUser by xdLink1(XdUser::apiKeys)
}
