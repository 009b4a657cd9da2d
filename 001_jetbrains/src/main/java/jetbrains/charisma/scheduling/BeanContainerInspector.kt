/*
 * Reads the private "destroying" flag of a BeanContainer by reflection to tell whether its local
 * scope is still live. The field is looked up once, lazily. If the lookup or read fails, the
 * result is "active".
 */
package jetbrains.charisma.scheduling

import java.lang.reflect.Field
import mu.KLogging
import webr.framework.controller.BeanContainer

internal object BeanContainerInspector : KLogging() {

    /**
     * A lookup failure is logged once and cached as null, because lazy stores whatever the block
     * returns.
     */
    private val destroying: Field? by lazy {
        try {
            val destroyingField = BeanContainer::class.java.getDeclaredField("destroying")
            destroyingField.isAccessible = true
            return@lazy destroyingField
        } catch (e: Throwable) {
            logger.error(e) { "can't access 'destroying' field in BeanContainer" }
        }
        null
    }

    fun isLocalScopeActive(beanContainer: BeanContainer): Boolean {
        try {
            // Returns true whenever the flag cannot be read, so callers proceed rather than skip
            // work.
            val destroyingField = destroying ?: return true
            return !(destroyingField.get(beanContainer) as Boolean)
        } catch (e: Throwable) {
            return true
        }
    }
}
