package jetbrains.charisma.event

import jetbrains.springframework.configuration.runtime.ClasspathXmlServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * The tracker's service locator, put back before a test of the started tracker: test classes run
 * in the same JVM before it may have installed locators of their own (ServiceLocator.init).
 */
object TrackerLocator {
    private val field = ServiceLocator::class.java.getDeclaredField("locator").apply { isAccessible = true }
    private var tracker: Any? = null

    fun restore() {
        val current = field.get(null)
        if (current is ClasspathXmlServiceLocator) {
            tracker = current
        } else {
            field.set(null, checkNotNull(tracker) { "the tracker's service locator was replaced before it was seen" })
        }
    }
}
