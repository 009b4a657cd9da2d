/*
 * Supplies the job processor shared by Quartz scheduling, preferring a bean named
 * "quartzJobProcessor" and otherwise a lazily built fallback. It also wraps runnables so each one
 * runs with a given bean container set as the thread's local scope and inside a transient-store
 * transaction.
 */
package jetbrains.charisma.scheduling

import jetbrains.exodus.database.transactional
import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogging
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * Built only on first fallback use, with one thread per processor available at that moment.
 */
private val instance: MultiThreadDelegatingJobProcessor by lazy {
    object : MultiThreadDelegatingJobProcessor("QuartzJobProcessor", Runtime.getRuntime().availableProcessors()) {
    }
}

fun getQuartzJobProcessor(): MultiThreadDelegatingJobProcessor {
    val result = ServiceLocator.getOptionalBean("quartzJobProcessor") as MultiThreadDelegatingJobProcessor?
    return result ?: instance
}

fun asLocalRunnable(beanContainer: BeanContainer, runnable: Runnable): Runnable {
    return Runnable {
        // When the container's local scope is no longer active, the job is skipped and only
        // logged.
        if (BeanContainerInspector.isLocalScopeActive(beanContainer)) {
            WebLocalScope.setLocalBeanContainer(beanContainer)
            try {
                DnqUtils.getTransientStore().transactional {
                    runnable.run()
                }
            } finally {
                // This sits in finally so the container is cleared even if the job throws, and
                // pooled threads keep no stale container.
                WebLocalScope.removeLocalBeanContainer()
            }
        } else {
            logging.logger.info { "trying to execute scheduled job for unloaded instance" }
        }
    }
}

private val logging = object : KLogging() {}
