/*
 * Spring configuration that exposes two JSON serializers as beans, one for OpenID auth modules and
 * one for OpenID user details. Each serializer is built once when the configuration object is
 * constructed and kept in a private field, so its bean method hands back that same instance on
 * every call.
 */
package jetbrains.jetpass.auth.module.openid.dnq.rest

import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpeniddetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OpenIDAuthModuleSerializerConfig {

    @Bean
    fun getOpenIDAuthModuleSerializer(): InheritedJSONSerializer<OpenIDAuthModule, OpenidauthmoduleJSON> {
        return openIDAuthModuleSerializer
    }

    @Bean
    fun getOpenIDUserDetailsSerializer(): InheritedJSONSerializer<OpenIDUserDetails, OpeniddetailsJSON> {
        return openIDUserDetailsSerializer
    }

    /**
     * Only the module serializer registers the name setter through selectByDefault; the user
     * details serializer is left with its defaults.
     */
    private val openIDAuthModuleSerializer = InheritedJSONSerializer(
            OpenIDAuthModule::class.java,
            OpenidauthmoduleJSON::class.java
    ).apply { selectByDefault(OpenidauthmoduleJSON::setName) }
    private val openIDUserDetailsSerializer = InheritedJSONSerializer(
            OpenIDUserDetails::class.java,
            OpeniddetailsJSON::class.java
    )
}
