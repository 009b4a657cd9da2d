package jetbrains.charisma.main

import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTelemetry

import webr.framework.controller.WebLocalScope

/**
 * Each lookup goes by bean name, so renaming a bean breaks its getter. A bean of another type
 * fails at the cast with ClassCastException.
 */
fun getLicenseUpdaters(): LicenseUpdaters {
    return ServiceLocator.getBean("licenseUpdaters") as LicenseUpdaters
}

fun getRingTelemetry(): RingTelemetry {
    return ServiceLocator.getBean("ringTelemetry") as RingTelemetry
}

fun getNotifyingAnalyzerJobProcessor(): JobProcessor {
    return ServiceLocator.getBean("notifyingAnalyzerJobProcessor") as JobProcessor
}

fun getNotificationJobProcessor(): JobProcessor {
    return ServiceLocator.getBean("notificationJobProcessor") as JobProcessor
}

fun getPrincipalManager(): PrincipalManager {
    return ServiceLocator.getBean("principalManager") as PrincipalManager
}

fun getSecurityNavigator(): SecurityNavigator {
    return ServiceLocator.getBean("securityNavigator") as SecurityNavigator
}

fun getApplicationReleaseDateManager(): ReleaseDateManager {
    return ServiceLocator.getBean("applicationReleaseDateManager") as ReleaseDateManager
}

fun getWebrSessionListener(): WebrSessionListenerImpl {
    return ServiceLocator.getBean("webrSessionListener") as WebrSessionListenerImpl
}

fun getApplicationBuild(): String {
    return ServiceLocator.getBean("applicationBuild") as String
}

fun getDomainName(): String {
    // Hosted installations take the domain from the servlet context init parameter "domain". Every
    // other installation reports "standalone".
    return if (ConfigurationUtil.isYoutrackHosted()) {
        WebLocalScope.getContainer().context.getInitParameter("domain")
    } else {
        "standalone"
    }
}
