package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.entitystore.Entity

/**
 * This turns a raw stored entity into its typed condition wrapper.
 */
interface CustomFieldConditionWrapper {
    fun wrap(condition: Entity): CustomFieldCondition
}
