/*
 * Registers two Spring serializer beans, each pairing a SAML REST client API type with its JSON
 * class for inherited JSON serialization.
 */
package jetbrains.jetpass.auth.module.saml.dnq.rest

import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamlAuthModuleJSON
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamlUserDetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SamlAuthModuleSerializerConfig {

    @get:Bean
    val samlAuthModuleSerializer = InheritedJSONSerializer(SamlAuthModule::class.java, SamlAuthModuleJSON::class.java).apply { selectByDefault(SamlAuthModuleJSON::setName) }

    /**
     * Unlike the module serializer, this one sets no default selection.
     */
    @get:Bean
    val samlUserDetailsSerializer = InheritedJSONSerializer(SamlUserDetails::class.java, SamlUserDetailsJSON::class.java)
}
