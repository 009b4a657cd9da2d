/*
 * Makes sure an administrator account exists and matches the configured name, login, password,
 * optional uuid, email and roles. init acts only when restore is set or no XdUser exists at all.
 * It then calls getOrCreateAdmin, which either finds a user through a chain of lookups (uuid, then
 * login, then primary email, then visible name) or creates one, and rewrites that user's profile
 * and login credentials. updateAdminRoles then grants the configured roles in the global project,
 * using the user returned by the previous step.
 */
package jetbrains.jetpass.service.bean

import java.util.NoSuchElementException

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.addRole
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException
import jetbrains.ring.license.checker.LicenseLimitException

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.none
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.single
import kotlinx.dnq.query.singleOrNull

import mu.KLogging

class Admin(
    var name: String,
    var login: String,
    var password: String
) {
    /**
     * When true, init rewrites the admin even if users already exist.
     */
    var restore: Boolean = false
    /**
     * Optional; used first for lookup, as the uuid of a newly created user, and recorded in
     * history when it differs.
     */
    var uuid: String? = null
    var email: String? = null
    var roles: List<Role> = emptyList()

    companion object: KLogging()

    fun init() {
        // Checked in its own transaction before any write happens.
        val noUsers = legacyTransactional { XdUser.all().none() }

        if (restore || noUsers) {
            val user = getOrCreateAdmin()
            updateAdminRoles(user)
        }
    }

    private fun updateAdminRoles(user: XdUser) = legacyTransactional { txn ->
        val persistentRoles = mutableListOf<XdRole>()
        // Role keys with no matching XdRole are skipped without a message.
        roles.forEach { role ->
            XdRole.all().firstOrNull(XdRole::key eq role.key)?.let {
                persistentRoles.add(it)
            }
        }

        // we need to flush after every role add because we want to make role updates in one transactions step-by-step
        persistentRoles.forEach {
            try {
                user.addRole(XdRoots.globalProject, it)
                txn.flush()

            } catch (e: LicenseLimitException) {
                logger.warn("Cannot reset role ${it.key} in Global project for $login: ${e.message}")
                // Only changes since the last flush are reverted, so roles already granted stay
                // and the loop moves on to the next role.
                txn.revert()
            } }
    }

    fun getOrCreateAdmin(): XdUser = legacyTransactional {
        val uuid = this@Admin.uuid

        logger.info("Try to resolve admin: $name")
        // The first lookup in tryResolveAdmin that returns a user wins; a new user gets the
        // configured login and, if set, the uuid.
        val user = tryResolveAdmin() ?: XdUser.new(login).also {
            if (uuid != null) it.uuid = uuid
            logger.info { "Admin user ${it.login} created" }
        }
        user.visibleName = name
        // An existing banned user is unbanned on every run.
        user.banned = false

        if (user.login != login) {
            user.login = login
        }

        // Records the configured uuid as a MERGE history entry only if it is not the user's own
        // uuid and is not already recorded; for example, a user found by login with uuid A, when B
        // is configured, gets B in its history once.
        if (uuid != null && user.uuid != uuid && user.history.none(XdHistoryUUID::uuid eq uuid))
            user.history.add(XdHistoryUUID.new(uuid, XdMergeAction.MERGE))

        // Reuses login details that match either the login or an email contact with the configured
        // email; otherwise new details with this login and password are added under the core auth
        // module.
        user.details.filterIsInstance(XdLoginUserDetails)
            .firstOrNull(XdLoginUserDetails::login eq login or
                (XdLoginUserDetails::emailContacts matches (XdEmailContact::email eq email))
            )
            ?.also {
                it.login = login
                it.createOrUpdateEmailContact(email, true)
                try {
                    // A password rejected as weak is only logged, and the rest of the update still
                    // proceeds.
                    it.plainPassword = password
                } catch (e: WeakPasswordValidationException) {
                    logger.error { "Cannot set admin password: ${e.message}" }
                }
            }
        ?: user.details.add(
            XdLoginUserDetails.new(login, password, XdCoreAuthModule.instance).also {
                it.createOrUpdateEmailContact(email, true)
            })

        XdCoreAuthModule.instance.also {
            // The core auth module is switched on again if it was disabled.
            if (it.disabled)
                it.disabled = false
        }
        user
    }

    /**
     * Elvis chain: each later lookup runs only when the earlier ones return null.
     */
    private fun tryResolveAdmin() =
        resolveUserByUUID() ?: resolveUserByLogin() ?: resolveUserByEmail() ?: resolveUserByName()

    /**
     * Tries to resolve admin by provided uuid, if it was provided
     */
    private fun resolveUserByUUID() = uuid?.let {
        val resolved = XdBaseUser.resolve(it)
        // A different kind of user resolved by this uuid is rejected with a warning; an unknown
        // uuid yields null without a warning.
        if (resolved is XdUser) {
            resolved
        } else {
            if (resolved != null) {
                logger.warn("Can't resolve admin user $name by uuid, it is not a plain user: $resolved")
            }
            null
        }
    }

    private fun resolveUserByLogin(): XdUser? {
        try {
            // No match and several matches both end up as null; only the second case is logged.
            return XdUser.query(XdUser::login eq login).single()
        } catch (e: NoSuchElementException) {
            return null
        } catch (e: IllegalArgumentException) {
            logger.warn("Can't resolve admin user by login $login. It is not unique")
            return null
        }
    }

    private fun resolveUserByEmail() = email?.let {
        // Only a primary email contact counts, and its owner is returned only if it is an XdUser.
        XdEmailContact.all().firstOrNull(
            XdEmailContact::email eq it and
                (XdEmailContact::isPrimary eq true)
        )?.user as? XdUser
    }

    private fun resolveUserByName(): XdUser? {
        try {
            // Lookup by visible name is tried last; no match gives null.
            return XdUser.query(XdUser::visibleName eq name).singleOrNull()
        } catch (e: NoSuchElementException) {
            return null
        } catch (e: IllegalArgumentException) {
            logger.warn("Can't resolve admin user by name $name. It is not unique")
            return null

        }
    }
}
