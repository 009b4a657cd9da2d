/*
 * Property delegate that captures the web-local bean container when created, and reruns the
 * initializer on every read, transactionally inside that container.
 */
package jetbrains.youtrack.api.webr

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope
import kotlin.reflect.KProperty

class LocalScopedDelegate<T>(private val initializer: () -> T): ContainerAware {
    override val container: BeanContainer = WebLocalScope.getContainer()

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return transactionalInScope {
            initializer()
        }
    }
}
