package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined
import org.springframework.stereotype.Component

/**
 * Gives the public settings of a database made before the end-user agreement existed their
 * agreement (disabled, without text), which the model requires.
 */
@Component
class AddEndUserAgreement : PluggedMigrationImpl() {
    override fun apply() {
        XdPublicSettings.all().asSequence().toList()
                .filter { !it.isDefined(XdPublicSettings::endUserAgreement) }
                .forEach { publicSettings -> XdEndUserAgreement.new { settings = publicSettings } }
    }
}
