/*
 * Builds two JSON serializers, one for GitHub auth module objects and one for GitHub user details,
 * and publishes them as Spring beans. Both are created once in the init block, where each gets a
 * default selection (the name and login setters), and the bean methods return those same
 * instances.
 */
package jetbrains.jetpass.auth.module.github.dnq.rest

import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubauthmoduleJSON
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubdetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class GithubAuthSerializerConfig {
    /**
     * Declared without an initializer, so Kotlin requires the init block to assign it; that
     * happens during construction, before any bean method can read it.
     */
    private val githubAuthModuleSerializer: InheritedJSONSerializer<GithubAuthModule, GithubauthmoduleJSON>
    private val githubUserDetailsSerializer: InheritedJSONSerializer<GithubUserDetails, GithubdetailsJSON>

    @Bean
    fun getGithubAuthModuleSerializer() = githubAuthModuleSerializer

    @Bean
    fun getGithubUserDetailsSerializer() = githubUserDetailsSerializer

    init {
        githubAuthModuleSerializer = InheritedJSONSerializer(GithubAuthModule::class.java, GithubauthmoduleJSON::class.java)
                .also { serializer ->
                    serializer.selectByDefault(GithubauthmoduleJSON::setName)
                }

        githubUserDetailsSerializer = InheritedJSONSerializer(GithubUserDetails::class.java, GithubdetailsJSON::class.java)
                .also { serializer ->
                    serializer.selectByDefault(GithubdetailsJSON::setLogin)
                }
    }
}
