package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

/**
 * A kind of external auth module (a Spring bean): makes its entities from API items, gives their
 * API views, and fills new users from the details the module found.
 *
 * @param A the API type of the module
 * @param XD the entity type of the module
 * @param D the API type of the user details the module finds
 */
abstract class ExternalAuthModuleProvider<A : ExternalAuthModule, XD : XdExternalAuthModule, D : UserDetails> {

    /** The DAOs of the service. */
    val container: JetPassDAOContainer by SpringUtils.bean()

    /** The API type of the modules of this kind. */
    abstract val apiType: Class<A>

    /** The entity type of the modules of this kind. */
    abstract val entityType: XdEntityType<XD>

    /** True if the item is a module of this kind. */
    fun accepts(item: ExternalAuthModule): Boolean = apiType.isInstance(item)

    /** Makes the entity of a new module (the item's fields are written by [updateEntity]). */
    abstract fun createEntity(item: A): XD

    /** The API view of the entity. */
    abstract fun wrapEntity(xd: XD): A

    /**
     * Writes the fields every external module has, where the item sets them and they differ from
     * the stored ones. Kinds override this to write their own fields too.
     */
    open fun updateEntity(xd: XD, item: A) {
        item.name?.let { if (it != xd.name) xd.name = it }
        item.isDisabled?.let { if (it != xd.disabled) xd.disabled = it }
        item.ordinal?.let { if (it != xd.ordinal) xd.ordinal = it }
        item.serverUrl?.let { if (it.isNotEmpty() && it != xd.url) xd.url = it }
        item.isAllowedCreateNewUsers?.let { if (it == xd.userCreationDisabled) xd.userCreationDisabled = !it }
        item.isAllowedToSavePassword?.let { if (it != xd.allowedToSavePassword) xd.allowedToSavePassword = it }
        item.readTimeout?.let { if (it.toLong() != xd.readTimeout) xd.readTimeout = it.toLong() }
        item.connectionTimeout?.let { if (it.toLong() != xd.connectionTimeout) xd.connectionTimeout = it.toLong() }
        item.autoJoinGroups?.let { groups ->
            val wanted = groups.mapNotNull { group -> group.id?.let { XdBaseUserGroup.resolve(it) } }.toSet()
            val current = xd.autoJoinGroups.asSequence().toSet()
            (current - wanted).forEach { xd.autoJoinGroups.remove(it) }
            (wanted - current).forEach { xd.autoJoinGroups.add(it) }
        }
    }

    /** The stored details of the user the module found, if the user logged in with the module before. */
    open fun findUserDetails(xd: XD, detail: D): XdBaseUserDetails? = null

    /** Stores the details the module found for a user's first login with it; kinds that store none refuse. */
    open fun createUserDetails(xd: XD, detail: D): XdBaseUserDetails =
            throw DataAccessException("${xd.name} found a user the service does not store; " +
                    "making users from the details of ${xd.type} modules is not supported")

    /** Fills a user the module creates from the details it found. */
    abstract fun setupNewUser(user: XdUser, detail: D)

    /** The login for a user the module creates, or null to make one up. */
    abstract fun getNewUserLogin(detail: D): String?
}
