/*
 * A Spring service that runs cleanup work on a single-threaded delegating job processor, started
 * after bean construction and finished before bean destruction.
 */
package jetbrains.youtrack.persistent.cleanup

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.charisma.main.LocalScoped

import org.springframework.stereotype.Service

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@LocalScoped
@Service("cleanupJobProcessor")
class CleanupJobProcessor : BeanContainerAwareSingleThreadDelegatingJobProcessor("CleanupJobProcessor") {
    @PostConstruct
    override fun start() {
        super.start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }
}
