/*
 * Picks login and fullName as the properties the text extractor reads from XdGithubUserDetails.
 */
package jetbrains.jetpass.auth.module.github.dnq.plugin

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

class GithubUserTextExtractorConfig {
    val githubUserTextExtractor: TextExtractorBuilder<XdGithubUserDetails>.() -> Unit = {
        prop(XdGithubUserDetails::login)
        prop(XdGithubUserDetails::fullName)
    }
}
