/*
 * Registers with Spring a duplicate-search plugin covering OpenID logins. Its algorithm list is
 * rebuilt on every read: for each stored OpenID auth module it adds an email matcher and an
 * email-plus-username matcher, and it always ends with one identifier matcher.
 */
package jetbrains.jetpass.auth.module.openid.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesPlugin
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class OpenIDFindUserDuplicatesPlugin : FindUserDuplicatesPlugin() {

    override val name: String = "OpenID Authentication"

    override val algorithms: List<FindUserDuplicatesAlgorithm>
        get() {
            // For example, two modules give four per-module algorithms followed by the identifier
            // one, five in all. With no modules, the list holds only the identifier algorithm.
            return XdOpenIDAuthModule.all().asSequence().flatMap { module ->
                sequenceOf<FindDuplicateAuthSettingAlgorithm>(FindDuplicateAuthSettingEmailAlgorithm(module), FindDuplicateAuthSettingEmailUsernameAlgorithm(module))
            }.plus(FindDuplicateOpenIDsAlgorithm()).toList()
        }
}
