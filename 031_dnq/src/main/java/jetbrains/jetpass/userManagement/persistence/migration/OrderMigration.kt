package jetbrains.jetpass.userManagement.persistence.migration

import org.springframework.stereotype.Component

/**
 * A point in the chain of migrations, not a change of data: migrations that must run once a stage
 * of the chain is done name the point as their predecessor (bean "order4", e.g. the OpenID
 * module's OpenIdLogin).
 */
@Component("order4")
class OrderMigration : PluggedMigrationImpl() {
    // An ordering point: it changes no data.
    override fun apply() = Unit
}
