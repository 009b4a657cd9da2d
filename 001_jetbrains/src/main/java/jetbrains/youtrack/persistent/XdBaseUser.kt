package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.userManagement.runtime.user.BaseUserImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * Base entity for users. All classes that represent users
 * should extend this class.
 */
open class XdBaseUser(entity: Entity) : XdEntity(entity) {

    /**
     * Login of this user.
     */
    var login: String by xdRequiredStringProp(unique = true, default = { _, _ -> "<no user>" })

    /**
     * Password of this user.
     */
    var password: String by xdRequiredStringProp()

    /**
     * Email of this user.
     */
    var email: String? by xdStringProp()

    /**
     * Full name of this user.
     */
    var fullName: String by xdRequiredStringProp()

    /**
     * JabberId of this user.
     */
    var jabberAccountName: String? by xdStringProp()

    /**
     * Pairs this class with BaseUserImpl as its entity type; each subclass declares its own
     * companion with its own pair, as XdDeletedUser does.
     */
    companion object : XdLegacyEntityType<BaseUserImpl, XdBaseUser>()
}
