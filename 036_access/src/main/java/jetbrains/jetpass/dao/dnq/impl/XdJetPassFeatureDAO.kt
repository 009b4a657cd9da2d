package jetbrains.jetpass.dao.dnq.impl

import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassFeatureDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.asSequence
import mu.KLogging

/**
 * The features of the service as its store tells them: the store keeps no feature switches, so the
 * one feature the service asks about, the login with a client certificate, is on while an enabled
 * auth module accepts certificates (the rule the login page offers that login by).
 */
class XdJetPassFeatureDAO : JetPassFeatureDAO {

    override fun isEnabledSafe(featureId: String): Boolean = try {
        featureId == CLIENT_CERTIFICATE_FEATURE && legacyTransactional {
            XdAuthModule.all().asSequence().any { it.isApplicable(CertificateCredentials::class.java) }
        }
    } catch (e: Exception) {
        logger.warn(e) { "Cannot tell whether the feature $featureId is on" }
        false
    }

    companion object : KLogging() {
        const val CLIENT_CERTIFICATE_FEATURE = "jetbrains.hub.auth.client.certificate.feature"
    }
}
