/*
 * Runs actions transactionally within the implementer's own bean container scope.
 */
package jetbrains.youtrack.api.webr

import webr.framework.controller.BeanContainer

interface ContainerAware {

    val container: BeanContainer

    fun <T> transactionalInScope(action: () -> T): T = container.transactionalInScope(action)
}
