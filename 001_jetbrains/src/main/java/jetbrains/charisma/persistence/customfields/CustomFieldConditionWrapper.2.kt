package jetbrains.charisma.persistence.customfields

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Looks up the bean by name on every call; a bean of another type throws ClassCastException.
 */
fun getCustomFieldConditionWrapper(): CustomFieldConditionWrapper = ServiceLocator.getBean("customFieldConditionWrapper") as CustomFieldConditionWrapper
