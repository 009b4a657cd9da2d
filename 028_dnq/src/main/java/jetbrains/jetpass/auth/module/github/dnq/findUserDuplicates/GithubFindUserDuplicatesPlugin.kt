/*
 * Supplies the duplicate-user search with matching algorithms for every configured GitHub
 * authentication module, shown under the name "GitHub Authentication".
 */
package jetbrains.jetpass.auth.module.github.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubUserDetails
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateNameBaseAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesPlugin
import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Component

@Component
class GithubFindUserDuplicatesPlugin : FindUserDuplicatesPlugin() {

    override val name: String = "GitHub Authentication"

    /**
     * Each read queries all GitHub modules again and yields three algorithms per module in module
     * order: two auth-setting email checks and a name-based check keyed on the GitHub login. Two
     * modules give six entries, and none gives an empty list.
     */
    override val algorithms: List<FindUserDuplicatesAlgorithm>
        get() = XdGithubAuthModule.all().asSequence().flatMap {
            sequenceOf(
                FindDuplicateAuthSettingEmailAlgorithm(it),
                FindDuplicateAuthSettingEmailUsernameAlgorithm(it),
                FindDuplicateNameBaseAlgorithm(it, XdGithubUserDetails) { details -> details.login }
            )
        }.toList()

}
