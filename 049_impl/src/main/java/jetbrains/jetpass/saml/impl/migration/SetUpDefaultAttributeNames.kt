package jetbrains.jetpass.saml.impl.migration

import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined

/**
 * Gives the SAML auth modules made before they had attribute names (none of the names is set) the
 * default names a new module gets ([XdSamlAuthModule.new]): givenName, sn, displayName and mail;
 * the login attribute stays unset, as in a new module.
 */
class SetUpDefaultAttributeNames : PluggedMigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit(
                {
                    XdSamlAuthModule.all().asSequence().filter { module ->
                        ATTRIBUTE_NAMES.none { module.isDefined(it) }
                    }.toList()
                },
                {
                    it.firstNameAttributeName = "givenName"
                    it.lastNameAttributeName = "sn"
                    it.fullNameAttributeName = "displayName"
                    it.emailAttributeName = "mail"
                },
                "Set up the default attribute names of %d SAML auth module(s)"
        )
    }

    private companion object {
        val ATTRIBUTE_NAMES = listOf(
                XdSamlAuthModule::loginAttributeName,
                XdSamlAuthModule::firstNameAttributeName,
                XdSamlAuthModule::lastNameAttributeName,
                XdSamlAuthModule::fullNameAttributeName,
                XdSamlAuthModule::emailAttributeName
        )
    }
}
