/*
 * Exposes a JMX operation that checks a license name and key and, if both pass, stores them in the
 * application metadata. setLicense first checks the name against the hosted domain, then asks
 * CharismaLicenseChecker for an error, and writes only when it gets none. Every outcome is
 * returned to the JMX caller as a text message rather than an exception.
 */
package jetbrains.youtrack.maintenance.jmx

import jetbrains.charisma.main.CharismaLicenseChecker
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.applicationMetaData
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.persistent.XdApplicationMetaData
import mu.KLogging
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@ManagedResource
@Component("License")
@LocalScoped
open class LicenseTelemetry : ContainerAware {

    companion object : KLogging()

    override val container: BeanContainer = WebLocalScope.getContainer()

    @ManagedOperation
    fun setLicense(name: String, key: String): String = transactionalInScope {
        /**
         * The name check runs before the key is checked, so on a hosted instance whose domain is
         * "example", the name "other" is rejected without calling the checker.
         */
        if (checkLicenseName(name)) {
            try {
                // A null result means the name and key pair is valid; any other value is the error
                // text returned to the caller.
                val licenseError = CharismaLicenseChecker.getLicenseError(name, key)
                if (licenseError == null) {
                    val data = XdApplicationMetaData.wrap(applicationMetaData)
                    data.username = name
                    data.license = key
                    logger.info { "Successfully updated license with JMX" }
                    "License updated"
                } else {
                    logger.error { "Failed to updated license with JMX with error: $licenseError" }
                    licenseError
                }
            } catch (t: Throwable) {
                logger.error(t) { "Failed to update license with JMX" }
                "License update error: ${t.message}"
            }
        } else {
            "License name doesn't match cloud domain name"
        }
    }

    // Hosted instances only accept a license issued for their own domain.
    private fun checkLicenseName(name: String) = if (ConfigurationUtil.isYoutrackHosted()) {
        name == xdApplicationMetaData.domain
    } else {
        true
    }
}
