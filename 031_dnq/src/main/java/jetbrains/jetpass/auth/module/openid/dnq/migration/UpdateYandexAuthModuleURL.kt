/*
 * Moves every OpenID auth module stored with the old Yandex address over to the newer address.
 */
package jetbrains.jetpass.auth.module.openid.dnq.migration

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class UpdateYandexAuthModuleURL : PluggedMigrationImpl() {
    override fun apply() {
        // Matching is exact equality, so variants such as a trailing slash or https are left as
        // they are.
        for (module in XdOpenIDAuthModule.query(XdOpenIDAuthModule::url eq "http://www.yandex.ru").asSequence().toList()) {
            module.url = "http://openid.yandex.ru"
        }
    }
}
