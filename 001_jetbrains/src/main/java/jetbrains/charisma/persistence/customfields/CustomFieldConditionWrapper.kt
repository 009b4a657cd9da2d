/*
 * Contract for wrapping a raw condition entity as a CustomFieldCondition, and a getter that looks
 * up its implementation by bean name on every read.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator

interface CustomFieldConditionWrapper {
    fun wrap(condition: Entity): CustomFieldCondition
}

val customFieldConditionWrapper: CustomFieldConditionWrapper get() = ServiceLocator.getBean("customFieldConditionWrapper") as CustomFieldConditionWrapper
