/*
 * Provides top-level read-only accessors that fetch named Spring beans from ServiceLocator and
 * cast them to the expected type. Nothing is cached, so every read does a fresh lookup, and a bean
 * of another type fails with ClassCastException. domainName instead derives its value from the
 * deployment mode.
 */
package jetbrains.charisma.main

import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTelemetry

import webr.framework.controller.WebLocalScope

val licenseUpdaters: LicenseUpdaters get() {
    return ServiceLocator.getBean("licenseUpdaters") as LicenseUpdaters
}

val ringTelemetry: RingTelemetry get() {
    return ServiceLocator.getBean("ringTelemetry") as RingTelemetry
}

val notifyingAnalyzerJobProcessor: JobProcessor get() {
    return ServiceLocator.getBean("notifyingAnalyzerJobProcessor") as JobProcessor
}

val notificationJobProcessor: JobProcessor get() {
    return ServiceLocator.getBean("notificationJobProcessor") as JobProcessor
}

val principalManager: PrincipalManager get() {
    return ServiceLocator.getBean("principalManager") as PrincipalManager
}

val securityNavigator: SecurityNavigator get() {
    return ServiceLocator.getBean("securityNavigator") as SecurityNavigator
}

val applicationReleaseDateManager: ReleaseDateManager get() {
    return ServiceLocator.getBean("applicationReleaseDateManager") as ReleaseDateManager
}

val webrSessionListener: WebrSessionListenerImpl get() {
    return ServiceLocator.getBean("webrSessionListener") as WebrSessionListenerImpl
}

/**
 * The build identifier is registered as a plain String bean under this name.
 */
val applicationBuild: String get() {
    return ServiceLocator.getBean("applicationBuild") as String
}

/**
 * Hosted deployments read the "domain" init parameter from the current web container's context,
 * which needs an active WebLocalScope container. Other deployments always get the constant
 * "standalone".
 */
val domainName: String get() {
    return if (ConfigurationUtil.isYoutrackHosted()) {
        WebLocalScope.getContainer().context.getInitParameter("domain")
    } else {
        "standalone"
    }
}
