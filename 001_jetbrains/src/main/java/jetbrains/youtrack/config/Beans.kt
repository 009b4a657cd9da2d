/*
 * Exposes shared services as top-level read-only properties whose getters run on every read, with
 * no caching. Most look up a bean by name through ServiceLocator and cast it, so a bean of another
 * type throws ClassCastException at the read, not at startup.
 */
package jetbrains.youtrack.config

import jetbrains.exodus.env.Environment
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.ApplicationStateHolder
import jetbrains.youtrack.api.l10n.TranslationsAware
import jetbrains.youtrack.api.ring.RingConfig
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.api.ring.RingUrls
import jetbrains.youtrack.api.slack.SlackApplicationService
import webr.framework.controller.CentralManager

val centralManager: CentralManager
    get() = ServiceLocator.getBean("centralManager") as CentralManager
val applicationStateHolder: ApplicationStateHolder
    get() = ServiceLocator.getBean("applicationStateHolder") as ApplicationStateHolder
/**
 * Unlike the others, this reads the environment of the gaprest persistent entity store instead of
 * a named bean; FrontendConfig takes its read-only flag from here.
 */
val persistentDataEnvironment: Environment
    get() = jetbrains.youtrack.gaprest.persistentEntityStore.environment
val jsonTranslationAware: TranslationsAware
    get() = ServiceLocator.getBean("jsonTranslationAware") as TranslationsAware
val ringConfig: RingConfig
    get() = ServiceLocator.getBean("ringConfig") as RingConfig
val ringServiceDiscovery : RingServiceDiscovery
    get() = ServiceLocator.getBean("ringServiceDiscovery") as RingServiceDiscovery

val ringUrls: RingUrls
    get() = ServiceLocator.getBean("ringUrls") as RingUrls

/**
 * The property name and the bean name differ: the bean is registered as slackApplicationService.
 */
val slackIntegrationService : SlackApplicationService
    get() = ServiceLocator.getBean("slackApplicationService") as SlackApplicationService
