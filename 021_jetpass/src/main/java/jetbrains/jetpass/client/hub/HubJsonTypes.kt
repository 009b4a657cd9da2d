package jetbrains.jetpass.client.hub

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json.ClientCertificateAuthModuleJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.EmailuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubauthmoduleJSON
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubdetailsJSON
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogledetailsJSON
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbadetailsJSON
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapdetailsJSON
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2detailsJSON
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpeniddetailsJSON
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamlAuthModuleJSON
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamlUserDetailsJSON
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.rest.dto.AuthorityHolderJSON
import jetbrains.jetpass.rest.dto.AvatarJSON
import jetbrains.jetpass.rest.dto.ContactJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.SettingsJSON
import jetbrains.jetpass.rest.dto.UrlavatarJSON
import jetbrains.jetpass.rest.dto.UserCreationAuthModuleJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON

/**
 * The JSON classes that subclass another JSON of the service and are told apart by their "type"
 * property: the readers must know them to read a base-typed value as the subclass it is. The
 * polymorphic bases are listed too, so that a value of the base type itself is read by its name.
 */
val INHERITED_JSONS: List<Class<*>> = listOf(
        // polymorphic bases
        DetailsJSON::class.java,
        AuthmoduleJSON::class.java,
        AvatarJSON::class.java,
        ContactJSON::class.java,
        SettingsJSON::class.java,
        AuthorityHolderJSON::class.java,
        // their subclasses among the service's own JSONs
        UserCreationAuthModuleJSON::class.java,
        UrlavatarJSON::class.java,
        EmailJSON::class.java,
        JabberJSON::class.java,
        LicenseJSON::class.java,
        UserJSON::class.java,
        UserGroupJSON::class.java,
        ProjectTeamJSON::class.java,
        ServiceJSON::class.java,
        // the auth modules' JSONs
        ClientCertificateAuthModuleJSON::class.java,
        ExternalauthmoduleJSON::class.java,
        GithubauthmoduleJSON::class.java,
        OpenidauthmoduleJSON::class.java,
        SamlAuthModuleJSON::class.java,
        CoreuserdetailsJSON::class.java,
        EmailuserdetailsJSON::class.java,
        LoginuserdetailsJSON::class.java,
        GithubdetailsJSON::class.java,
        OpeniddetailsJSON::class.java,
        SamlUserDetailsJSON::class.java,
        JbadetailsJSON::class.java,
        JiradetailsJSON::class.java,
        LdapdetailsJSON::class.java,
        Oauth2detailsJSON::class.java,
        GoogledetailsJSON::class.java
)

/**
 * Lets the mapper read the [INHERITED_JSONS] subclasses by their type names.
 */
fun registerHubSubtypes(mapper: ObjectMapper) {
    mapper.registerSubtypes(*INHERITED_JSONS.toTypedArray())
}
