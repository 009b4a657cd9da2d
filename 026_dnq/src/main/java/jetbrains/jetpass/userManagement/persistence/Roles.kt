package jetbrains.jetpass.userManagement.persistence

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.asSequence

/**
 * Gives the role made from the default role of a service (the role with its key) exactly the
 * permissions the default role has, dropping those given to it since. A role that doesn't exist
 * is left so.
 */
fun reset(role: XdDefaultRole) {
    val defaults = role.permissions.asSequence().toList()
    XdRole.all().asSequence()
            .filter { it !is XdDefaultRole && it.key == role.key }
            .forEach { target ->
                target.permissions.clear()
                defaults.forEach { target.permissions.add(it) }
            }
}
