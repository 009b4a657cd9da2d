/*
 * Turns a single-valued custom field prototype into a multi-valued one by changing its type in
 * place. Before that, it must pass the inherited checks and every registered checker.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.CustomFieldConverter
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Converts single-valued custom fields to multi-valued ones.
 */
open class SingleToMultiTypeConverter : CustomFieldConverter() {
    /**
     * Looked up from the service locator on each access, not cached.
     */
    private val singleToMultipleConvertersCheckers: SingleToMultipleConverterCheckers
        get() = ServiceLocator.getBean("singleToMultipleConvertersCheckers") as SingleToMultipleConverterCheckers

    /**
     * Changes the type of the given prototype and returns that same instance; it runs no checks
     * itself.
     */
    override fun unsafeConvert(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype {
        prototype.changeType(to)
        return prototype
    }

    override fun assertCanConvert(prototype: XdCustomFieldPrototype) {
        super.assertCanConvert(prototype)

        // A null checker list means no extra checks run.
        singleToMultipleConvertersCheckers.checkers.orEmpty().forEach {
            it.assertCanConvert(prototype.entity)
        }
    }
}
