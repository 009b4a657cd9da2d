/*
 * Swaps a bean container into the web-local scope while an action runs in a transient-store
 * transaction, then restores whatever container was there before.
 */
package jetbrains.youtrack.api.webr

import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * Null means no container was set before, so removing it restores that state.
 */
fun BeanContainer?.restore() {
    if (this != null) {
        WebLocalScope.setLocalBeanContainer(this)
    } else {
        WebLocalScope.removeLocalBeanContainer()
    }
}

fun <T> BeanContainer.transactionalInScope(action: () -> T): T {
    val oldContainer = WebLocalScope.getContainerDontCreate()
    try {
        WebLocalScope.setLocalBeanContainer(this)
        return DnqUtils.getTransientStore().transactional { action() }
    } finally {
        oldContainer.restore()
    }
}
