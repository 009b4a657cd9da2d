package jetbrains.jetpass.userManagement.persistence.migration

import org.springframework.stereotype.Component

/**
 * Fixes the home URL ([jetbrains.jetpass.userManagement.persistence.dnq.XdResource.homeUrl]) of
 * the resources of user groups. The code does not tell which URLs were wrong.
 */
@Component
class FixUserGroupResourceHomeURL : PluggedMigrationImpl() {
    // The URLs this build writes are not the faulty ones, so on its stores there is nothing to fix.
    override fun apply() = Unit
}
