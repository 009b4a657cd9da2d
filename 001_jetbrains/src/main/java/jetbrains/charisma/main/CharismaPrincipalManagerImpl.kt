/*
 * Extends the base principal manager so the server principal is mirrored into a request attribute
 * and the active user is tagged in the log4j MDC. getPrincipal falls back to that attribute when
 * the base manager holds none, and setServerPrincipal and unsetServerPrincipal keep it in step.
 * Setting or unsetting a temporary principal rewrites the MDC username entry through
 * putLoginToMDC, which reads the login inside a transient-store transaction.
 */
package jetbrains.charisma.main

import jetbrains.exodus.database.transactional
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.userManagement.runtime.ClientPrincipalManager
import jetbrains.mps.webr.userManagement.runtime.PrincipalManagerImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import mu.KLogging

import org.apache.log4j.MDC
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication

@LocalScoped
@Service("principalManager")
open class CharismaPrincipalManagerImpl : PrincipalManagerImpl() {
    /**
     * Runs after injection and sets the key names the base class uses for the principal and the
     * logged-in flag.
     */
    @PostConstruct
    fun init() {
        setPrincipalName("jetbrains.charisma.main.security.PRINCIPAL")
        setLoggedInName("jetbrains.charisma.main.security.LOGGED_IN")
    }

    /**
     * Overridden so that Spring injects the client principal manager through this setter.
     */
    @Autowired
    override fun setClientPrincipalManager(clientPrincipalManager: ClientPrincipalManager) {
        super.setClientPrincipalManager(clientPrincipalManager)
    }

    override fun setTemporaryServerPrincipal(userPrincipal: Any?) {
        super.setTemporaryServerPrincipal(userPrincipal)
        if (userPrincipal != null) {
            putLoginToMDC(userPrincipal)
        }
    }

    override fun unsetTemporaryServerPrincipal(): Any? {
        val userPrincipal = super.unsetTemporaryServerPrincipal()
        // Clearing the entry when no principal comes back keeps later log lines from carrying a
        // stale user.
        if (userPrincipal == null) {
            MDC.remove(USERNAME_KEY)
        } else {
            putLoginToMDC(userPrincipal)
        }
        return userPrincipal
    }

    override fun getPrincipal(): Any? {
        // With no current request the fallback also yields null.
        return super.getPrincipal() ?: BaseApplication.getRequest()?.getAttribute(FALLBACK_LOGIN_ATTRIBUTE_NAME)
    }

    override fun unsetServerPrincipal() {
        super.unsetServerPrincipal()
        BaseApplication.getRequest()?.removeAttribute(FALLBACK_LOGIN_ATTRIBUTE_NAME)
    }

    override fun setServerPrincipal(principal: Any?) {
        super.setServerPrincipal(principal)
        BaseApplication.getRequest()?.setAttribute(FALLBACK_LOGIN_ATTRIBUTE_NAME, principal)
    }

    private fun putLoginToMDC(userPrincipal: Any) {
        DnqUtils.getTransientStore().transactional {
            // The principal must be an Entity, or the cast throws.
            val login = PrimitiveAssociationSemantics.get<Any?>(userPrincipal as Entity, "login", null)
            val sb = StringBuilder(20)
            if (login == null) {
                sb.append(INTERNAL_LOGIN)
            } else {
                sb.append(login.toString())
            }
            val request = BaseApplication.getRequest()
            if (request != null) {
                sb.append('@').append(request.getRemoteAddr())
            }
            MDC.put(USERNAME_KEY, sb.toString())
        }
    }

    companion object : KLogging() {
        val USERNAME_KEY = "username"
        val INTERNAL_LOGIN = "internal"
        val FALLBACK_LOGIN_ATTRIBUTE_NAME = "jetbrains.charisma.main.security.FALLBACK_PRINCIPAL"
    }
}
