/*
 * Presents a stored external auth module entity as the ExternalAuthModule API item. Each getter
 * runs its own transaction around a read of the entity. Equality and hashing follow the wrapped
 * entity, so two views of one entity count as the same module.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.query.asSequence

/**
 * The API view of an external auth module entity. Every read reads the entity in a transaction,
 * so the view always shows the stored settings.
 */
abstract class JetPassExternalAuthModule<XD : XdExternalAuthModule>(val xd: XD, val container: JetPassDAOContainer) : ExternalAuthModule {

    override fun getId(): String = legacyTransactional { xd.uuid }

    /** Auth modules keep no former ids. */
    override fun getAliasIds(): Iterable<String> = emptyList()

    override fun getAliases(): Iterable<Alias> = emptyList()

    override fun getName(): String = legacyTransactional { xd.name }

    override fun isDisabled(): Boolean = legacyTransactional { xd.disabled }

    override fun getOrdinal(): Int = legacyTransactional { xd.ordinal }

    /** The number of user details that log in with the module. */
    override fun getAccountsSize(): Int = legacyTransactional {
        // Scans every stored user details entity and counts those whose module is this one, so the
        // cost grows with all details in the store.
        XdBaseUserDetails.all().asSequence().count { it.authModule == xd }
    }

    override fun getTypeName(): String = legacyTransactional { xd.type }

    override fun getServerUrl(): String = legacyTransactional { xd.url }

    override fun getAutoJoinGroups(): Iterable<UserGroup> = legacyTransactional {
        // Wraps each group through the container's group DAO and copies the results into a list,
        // so the list is built while the transaction is open.
        xd.autoJoinGroups.asSequence().map { container.jetPassUserGroupDAO.wrapEntity(it) }.toList()
    }

    /**
     * Stored inverted: the entity keeps a creation-disabled flag, so true here means that flag is
     * false.
     */
    override fun isAllowedCreateNewUsers(): Boolean = legacyTransactional { !xd.userCreationDisabled }

    override fun isAllowedToSavePassword(): Boolean = legacyTransactional { xd.allowedToSavePassword }

    /**
     * Null when no timeout is stored; otherwise the stored Long is narrowed to Int with toInt.
     */
    override fun getReadTimeout(): Int? = legacyTransactional { xd.readTimeout?.toInt() }

    override fun getConnectionTimeout(): Int? = legacyTransactional { xd.connectionTimeout?.toInt() }

    override fun equals(other: Any?): Boolean = other is JetPassExternalAuthModule<*> && other.xd == xd

    override fun hashCode(): Int = xd.hashCode()

    override fun toString(): String = "${javaClass.simpleName}[${xd.entityId}]"
}
